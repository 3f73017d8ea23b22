/*
 * Asks the user-management API to send a sign-up email, passing the address plus optional
 * newsletter consent, country code and location as query parameters. Any optional value that is
 * null is left out entirely rather than sent empty.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SendSignUpEmailRequest extends ApiRequest<SendSignUpEmailResponse> {

    public SendSignUpEmailRequest(String userEmail, Location location, @Nullable String countryCode, @NotNull Language language, @Nullable Boolean getNewsletter, Context context) {
        super(context, language);

        addQueryParam("app_identifier", "com.garsavex");
        addQueryParam("ua_hash", DeviceInfo.getInstance().getUaHash());
        addQueryParam("market_id", context.getResources().getInteger(R.integer.market_id));
        addQueryParam("email", userEmail);
        // The nullable Boolean is three-way: null sends no newsletter parameter, true sends "1"
        // and false sends "0".
        if (null != getNewsletter) {
            addQueryParam("newsletter", getNewsletter ? "1" : "0");
        }
        if (null != countryCode) {
            addQueryParam("country_code", countryCode);
        }
        // Latitude and longitude are sent together or not at all; location is not annotated, but
        // null is handled here.
        if (null != location) {
            addQueryParam("latitude", location.getLatitude());
            addQueryParam("longitude", location.getLongitude());
        }

    }

    @Override
    @NotNull
    public SendSignUpEmailResponse buildResponse(@Nullable TwHttpResponse response, @Nullable Exception innerException) {
        return new SendSignUpEmailResponse(this, response, innerException);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_send_signup_email;
    }
}
