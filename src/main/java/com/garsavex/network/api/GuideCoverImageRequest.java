/*
 * Downloads a guide's cover image through ImageRequest, passing the guide ID, the format and, in
 * the second constructor, a timestamp straight to the superclass. This class only supplies the API
 * method name resource.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;

/**
 * Request downloading the cover image of a guide.
 */
public class GuideCoverImageRequest extends ImageRequest {

    private static final long serialVersionUID = 3332644474745069924L;

    public GuideCoverImageRequest(Context context, int guideId, ImageFormat format) {
        super(context, guideId, format);
    }

    public GuideCoverImageRequest(Context context, int guideId, ImageFormat format, long timestamp) {
        super(context, guideId, format, timestamp);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_guide_cover_img;
    }
}
