package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Request for getting information about a SSC.
 * {@link GetContentSourceInfoResponse}
 */
public class GetContentSourceInfoRequest extends ApiRequest<GetContentSourceInfoResponse> {

    /**
     * Creates a new request.
     *
     * @param sscId The ssc_id
     * @param guideId The guide_id
     * @param ctx The application context
     * @param language The user's language
     */
    public GetContentSourceInfoRequest(int sscId, int guideId, Context ctx, Language language) {
        super(ctx, language);

        // The ssc id is sent under the name content_source_id.
        addQueryParam("content_source_id", sscId);
        addQueryParam("guide_id", guideId);
    }

    @NotNull
    @Override
    public GetContentSourceInfoResponse buildResponse(@Nullable TwHttpResponse httpResponse, @Nullable Exception error) {
        return new GetContentSourceInfoResponse(this, httpResponse, error);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_content_source_info;
    }
}
