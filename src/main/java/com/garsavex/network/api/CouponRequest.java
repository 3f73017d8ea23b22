/*
 * Builds device-info requests to the coupon API, whose URL suffix is formed from the request type
 * and an optional location id. The first constructor serves the has_valid, redeem and notification
 * calls and takes an optional product id and code. The second always targets notification with
 * location 1 and sends startup counters instead. buildResponse passes the stored location, product
 * id and code along, so the response keeps that context.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CouponRequest extends AbstractDeviceInfoRequest<CouponResponse> {

    private static final long serialVersionUID = 525227861383522901L;

    private int mLocationId;
    private String mProductId;
    private CouponRequestType mType;
    private String mCode;

    public enum CouponRequestType {
        HAS_VALID("has_valid"),
        REDEEM("redeem"),
        NOTIFICATION("notification");

        private final String mValue;

        CouponRequestType(String value) {
            mValue = value;
        }

        /**
         * A location id of 0 leaves the suffix as the bare value; for example, REDEEM with 17
         * gives "redeem/17" and with 0 gives "redeem".
         */
        private String getUrlSuffix(int locationId) {
            return mValue + (locationId != 0 ? "/" + locationId : "");
        }
    }

    public CouponRequest(Context context, Language lang, CouponRequestType type, int locationId, String productId, String code) {
        super(context, lang, type.getUrlSuffix(locationId));

        mLocationId = locationId;
        mType = type;

        // The product id and code become query parameters only when non-null.
        if (productId != null) {
            mProductId = productId;
            addQueryParam("product_id", productId);
        }

        mCode = code;
        if (code != null) {
            addQueryParam("code", code);
        }
        // market_id is read from an integer resource.
        addQueryParam("market_id", context.getResources().getInteger(R.integer.market_id));
    }

    public CouponRequest(Context context, Language lang, int startupCount, int currentVersionStartupCount) {
        // This constructor sets none of the fields, so the response gets location 0 and a null
        // product id and code, and getType returns null.
        super(context, lang, CouponRequestType.NOTIFICATION.getUrlSuffix(1));
        addQueryParam("startup_count", startupCount);
        addQueryParam("current_version_startup_count", currentVersionStartupCount);
        addQueryParam("app_version", "6.13.5");
    }

    @NotNull
    @Override
    public CouponResponse buildResponse(@Nullable TwHttpResponse httpResponse, @Nullable Exception error) {
        // Request-side values are handed to the response because the reply itself does not carry
        // them.
        return new CouponResponse(mLocationId, mProductId, mCode, this, httpResponse, error);
    }

    public CouponRequestType getType() {
        return mType;
    }

    public String getCode() {
        return mCode;
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_coupon;
    }
}
