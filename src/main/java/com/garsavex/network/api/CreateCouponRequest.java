/*
 * Builds an API request asking the server to create a coupon for a location. The device hash, a
 * millisecond timestamp, the location id and the acquisition type are sent as query parameters. A
 * digest over the location, timestamp, partner id and a shared constant is added as the hmac
 * parameter.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import java.security.NoSuchAlgorithmException;
import java.util.Locale;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Request class for requesting a new coupon.
 */
public class CreateCouponRequest extends ApiRequest<CreateCouponResponse> {

    private static final long serialVersionUID = 3713646764664225010L;

    private static final String CREATE_COUPON_SHARED_SECRET = "CREATE_COUPON_SHARED_SECRET_PLACEHOLDER";

    public enum AcquisitionType {
        PURCHASE("purchase"),
        ENTERED_CODE("entered_code"),
        SERVER_COUPON("server_coupon");

        private String mValue;

        AcquisitionType(String value) {
            this.mValue = value;
        }

        /**
         * The returned string becomes the acquisition_type query parameter.
         */
        private String getUrlParameter() {
            return this.mValue;
        }
    }

    public CreateCouponRequest(final Context context, final Language lang, final int locationId, final AcquisitionType type) {
        super(context, lang, null);
        addQueryParam("ua_hash", DeviceInfo.getInstance().getUaHash());
        // One timestamp string is used for both the query parameter and the digest input, so both
        // carry the same value.
        final String timestamp = Long.toString(System.currentTimeMillis());
        addQueryParam("timestamp", timestamp);
        addQueryParam("location_id", locationId);
        addQueryParam("acquisition_type", type.getUrlParameter());
        // Fields are joined with semicolons in a fixed order; location 42 gives
        // "42;<timestamp>;<partner id>;<constant>". Locale.US keeps the number formatting the same
        // on every device.
        String hmacInput = String.format(Locale.US,"%d;%s;%s;%s", locationId, timestamp, ApiManager.getInstance().getApiPartnerId(), CREATE_COUPON_SHARED_SECRET);
        try {
            addQueryParam("hmac", StringUtils.digest(hmacInput, "md5"));
        } catch (NoSuchAlgorithmException e) {
            // If the digest algorithm is unavailable, the stack trace is printed and the request
            // is built without an hmac parameter.
            e.printStackTrace();
        }
    }

    @NotNull
    @Override
    public CreateCouponResponse buildResponse(@Nullable TwHttpResponse httpResponse,
                                              @Nullable Exception error) {
        return new CreateCouponResponse(this, httpResponse, error);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_create_coupon;
    }
}
