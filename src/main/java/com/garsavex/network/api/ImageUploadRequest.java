/*
 * Uploads a JPEG file as image/jpeg. The location id is always sent, with caller=flash. Latitude,
 * longitude and the image-check flag are added only when given, and the reply is parsed into an
 * ImageUploadResponse.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import java.io.File;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ImageUploadRequest
	extends FileUploadRequest<ImageUploadResponse> {
	private static final long serialVersionUID = 8178529734044565224L;

	public ImageUploadRequest(@NotNull final Context context,
							  final Language language,
							  final File jpegFile,
							  final int locationId,
							  final Location location,
							  final boolean validateImage) {
		super(context, language, jpegFile, "image/jpeg");

		addQueryParam("caller", "flash");
		addQueryParam("location", Integer.toString(locationId));
		// Without a Location, no coordinates are sent at all.
		if (location != null) {
			addQueryParam("latitude", location.getLatitude());
			addQueryParam("longitude", location.getLongitude());
		}

		// check_image is sent only when validation is requested. A false value leaves the
		// parameter out instead of sending 0.
		if (validateImage) {
			addQueryParam("check_image", 1);
		}
	}

	@NotNull
	@Override
	public ImageUploadResponse buildResponse(@Nullable final TwHttpResponse response,
	                                         @Nullable final Exception error) {
		return new ImageUploadResponse(this, response, error);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_upload_photo;
	}



}
