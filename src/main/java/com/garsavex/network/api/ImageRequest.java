/*
 * Request that fetches an image by id. The object id is the image id followed by the chosen
 * format's URL suffix, and every request carries placeholder=0. It can optionally send an
 * If-Modified-Since header. Compression is turned off, and buildResponse wraps the result in a
 * binary ImageResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;
import com.garsavex.network.TwHttpResponse;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("unused")
public class ImageRequest extends ApiRequest<ImageResponse> {
	private static final long serialVersionUID = 2172796446469903573L;
	private static final String PARAMETER_REQUEST_PLACEHOLDER = "placeholder";

	public ImageRequest(@NotNull final Context context,
						final String imageId,
						final ImageFormat imageFormat) {
		// No language tag is passed for image requests
		super(context);

		// A null id becomes empty and a null format adds no suffix. For example, "123" with F60
		// gives "123/60".
		StringBuilder objectIdBuilder = new StringBuilder(imageId == null ? "" : imageId);

		if (imageFormat != null) {
			objectIdBuilder.append(imageFormat.getUrlPart());
		}

		// Add placeholder param to the query
		addQueryParam(PARAMETER_REQUEST_PLACEHOLDER, 0);

		// Append query path
		setObjectId(objectIdBuilder.toString());
	}

	/**
	 * The numeric media id is turned into its decimal string and then follows the String
	 * constructor.
	 */
	public ImageRequest(final Context context, final long mediaId, final ImageFormat imageFormat) {
		this(context, String.valueOf(mediaId), imageFormat);
	}

	/**
	 * The int mediaId widens to long, so this call goes through the long constructor first, and
	 * the header is added afterwards. The time is in epoch milliseconds, as the Date constructor
	 * expects.
	 */
	ImageRequest(final Context context, final int mediaId, final ImageFormat imageFormat,
			final long lastModifiedTime) {
		this(context, mediaId, imageFormat);

		Date header = new Date(lastModifiedTime);
		this.addIfModifiedSinceHeader(header);
	}

	@NonNull
	@Override
	public String buildUrl() {
		// The full URL is logged each time it is built.
		final String url = super.buildUrl();
		TwLog.i(this.getClass(), "Preparing image request: " + url);
		return url;
	}

	@Override
	public boolean supportCompression() {
		return false;
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_img_by_mediaid;
	}

	@NotNull
	@Override
	public ImageResponse buildResponse(@Nullable final TwHttpResponse response,
									   @Nullable final Exception error) {
		return new ImageResponse(this, response, error);
	}

}
