/*
 * Asks the user-management API to send a password-reset email for the given address, with the app
 * identifier, device UA hash and market id as query parameters. The HTTP method is not overridden
 * here, unlike in the restore-purchases and voucher requests, so the base default applies.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SendResetPasswordEmailRequest extends ApiRequest<SendResetPasswordEmailResponse> {

    public SendResetPasswordEmailRequest(String userEmail, Language language, Context context) {
        super(context, language);

        addQueryParam("email", userEmail);
        addQueryParam("app_identifier", "com.garsavex");
        addQueryParam("ua_hash", DeviceInfo.getInstance().getUaHash());
        addQueryParam("market_id", context.getResources().getInteger(R.integer.market_id));
    }

    @Override
    @NotNull
    public SendResetPasswordEmailResponse buildResponse(@Nullable TwHttpResponse response, @Nullable Exception innerException) {
        return new SendResetPasswordEmailResponse(this, response, innerException);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_send_reset_password_email;
    }
}
