/*
 * Builds the sign-out API call. The constructor attaches the market_id, app_identifier and ua_hash
 * query parameters, and buildResponse wraps the raw reply or error in a SignOutResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignOutRequest extends ApiRequest<SignOutResponse> {

    public SignOutRequest(Context context) {
        super(context);

        addQueryParam("market_id", context.getResources().getInteger(R.integer.market_id));
        addQueryParam("app_identifier", "com.garsavex");
        addQueryParam("ua_hash", DeviceInfo.getInstance().getUaHash());
    }

    @NotNull
    @Override
    public SignOutResponse buildResponse(@Nullable TwHttpResponse response, @Nullable Exception exception) {
        return new SignOutResponse(this, response, exception);
    }

    @Override
    protected int getMethodNameResourceId() {
        // String resource that names the remote method. The HTTP method is left to the base class.
        return R.string.network_api_user_mgmt_sign_out;
    }
}
