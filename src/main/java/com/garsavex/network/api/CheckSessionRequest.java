/*
 * API request that asks the server to check the current session; it adds no parameters or body of
 * its own, and its endpoint name comes from a string resource.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CheckSessionRequest extends ApiRequest<CheckSessionResponse> {

    public CheckSessionRequest(Context context, Language language) {
        super(context, language);
    }

    @NotNull
    @Override
    public CheckSessionResponse buildResponse(@Nullable TwHttpResponse httpResponse, @Nullable Exception error) {
        return new CheckSessionResponse(this, httpResponse, error);
    }

    @Override
    protected int getMethodNameResourceId() {
        // The API method name is looked up from this resource id.
        return R.string.network_api_user_mgmt_check_session;
    }
}
