package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * API request for getting information about an image.
 */
public class GetImageInfoRequest extends ApiRequest<GetImageInfoResponse> {

    /**
     * Creates a new request for getting image information.
     *
     * @param imageId The image ID.
     * @param context The context.
     * @param language The user's language.
     */
    public GetImageInfoRequest(int imageId, Context context, Language language) {
        super(context, language);
        // The image id is sent under the parameter name location_id.
        addQueryParam("location_id", imageId);
    }

    @NotNull
    @Override
    public GetImageInfoResponse buildResponse(@Nullable TwHttpResponse httpResponse, @Nullable Exception error) {
        return new GetImageInfoResponse(this, httpResponse, error);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_image_info;
    }

}
