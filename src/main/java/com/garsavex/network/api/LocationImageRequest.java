/*
 * Image request for a location's picture. The location id is used as the media id, and the method
 * name comes from a location-specific resource.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;

public class LocationImageRequest extends ImageRequest {

	private static final long serialVersionUID = 3332644474745069924L;

	public LocationImageRequest(final Context context,
								final int locationId,
								final ImageFormat imageFormat) {
		// The int id widens to long, so this uses ImageRequest's long constructor.
		super(context, locationId, imageFormat);
	}

	public LocationImageRequest(final Context context,
						 final int locationId,
						 final ImageFormat imageFormat,
						 final long lastModifiedTime) {
		// This uses the package-private ImageRequest constructor, which also adds an
		// If-Modified-Since header from lastModifiedTime.
		super(context, locationId, imageFormat, lastModifiedTime);
	}

	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_location_img;
	}

}
