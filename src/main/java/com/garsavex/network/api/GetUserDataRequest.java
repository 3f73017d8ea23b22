/*
 * Requests user data using only the base request's context and language, names the call by its
 * string resource, and wraps the reply in a GetUserDataResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GetUserDataRequest extends ApiRequest<GetUserDataResponse> {

    public GetUserDataRequest(Context context, Language language) {
        super(context, language);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_get_user_data;
    }

    @NotNull
    @Override
    public GetUserDataResponse buildResponse(@Nullable TwHttpResponse response, @Nullable Exception exception) {
        return new GetUserDataResponse(this, response, exception);
    }
}
