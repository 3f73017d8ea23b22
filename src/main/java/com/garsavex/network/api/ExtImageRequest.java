package com.garsavex.network.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.garsavex.R;
import com.garsavex.helpers.TwLog;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This class fetches an image from the server, but it will provide the image
 * in the desired format.
 */
public class ExtImageRequest extends ApiRequest<ImageResponse> {

    private static final long serialVersionUID = 1010053601641012956L;

    /**
     * Creates a new request.
     *
     * @param ctx The Context.
     * @param url The url to the original image.
     * @param format The format requested. Null means original image size.
     */
    public ExtImageRequest(Context ctx, String url, ImageFormat format) {
        super(ctx);

        StringBuilder sb = new StringBuilder();
        // With a null format the object id is empty, which requests the original image size.
        if (format != null) {
            sb.append(format.getUrlPart());
        }
        addQueryParam("url", url);

        setObjectId(sb.toString());
    }

    @Override
    public boolean supportCompression() {
        // Compression is turned off for image downloads.
        return false;
    }

    @Override
    public @NonNull
    String buildUrl() {
        // Logs the full URL, including the url query parameter, at info level.
        String url = super.buildUrl();
        TwLog.i(getClass(), "Preparing image request: " + url);
        return url;
    }

    @NotNull
    @Override
    public ImageResponse buildResponse(@Nullable TwHttpResponse httpResponse, @Nullable Exception error) {
        return new ImageResponse(this, httpResponse, error);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_ext_img;
    }

}
