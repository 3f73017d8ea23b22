/*
 * Snapshots an add-mobile-sale request into a serializable value that can be written to a file and
 * rebuilt later. The constructor copies every request field once and stamps the creation time, and
 * the getters hand the fields back unchanged so the request can be rebuilt. The request's Location
 * is flattened into a presence flag, a provider and two coordinates. getLocation builds a fresh
 * Location from these on every call, so only the provider, latitude and longitude survive the
 * round trip.
 */
package com.garsavex.guide;

import android.location.Location;

import com.garsavex.models.MobilePurchaseType;
import com.garsavex.network.api.AddMobileSaleRequest;

import java.io.Serializable;
import java.util.UUID;

/**
 * An add-mobile-sale request that could not be delivered, kept in a file by {@link GuideManager}
 * until {@link GuideManager#retryPendingMobileSales} sends it again under the same request ID.
 * It holds the request's fields; the location is kept as its coordinates, because
 * {@link Location} is not serializable.
 */
public class PendingMobileSale implements Serializable {

    /**
     * Fixed so that files written earlier still deserialize after compatible changes to this
     * class; changing the value makes previously saved sales unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final UUID mRequestId;
    private final long mCreatedMilliseconds;
    private final float mPricePoint;
    /**
     * Kept as boxed Booleans, so a request that left these unset keeps null instead of turning it
     * into false.
     */
    private final Boolean mIsBillable;
    private final Boolean mIsUpgrade;
    private final int mDiscountCouponId;
    private final String mOrderId;
    private final String mPurchaseToken;
    private final String mInAppPurchaseId;
    private final int mContentPartnerProductId;
    private final String mIsoCurrency;
    private final int mCouponId;
    private final int mLocationId;
    private final MobilePurchaseType mMobilePurchaseType;
    /**
     * Records whether a location existed, because zero coordinates alone cannot tell a missing
     * location apart from one at latitude 0 and longitude 0.
     */
    private final boolean mHasLocation;
    private final String mLocationProvider;
    private final double mLatitude;
    private final double mLongitude;
    private final long mUserId;
    private final long mVoucherId;

    public PendingMobileSale(AddMobileSaleRequest request) {
        mRequestId = request.getRequestId();
        // Stamped here rather than taken from the request, so it marks when the sale was queued; a
        // deserialized copy keeps this original value.
        mCreatedMilliseconds = System.currentTimeMillis();
        mPricePoint = request.getPricePoint();
        mIsBillable = request.getIsBillable();
        mIsUpgrade = request.getIsUpgrade();
        mDiscountCouponId = request.getDiscountCouponId();
        mOrderId = request.getOrderId();
        mPurchaseToken = request.getPurchaseToken();
        mInAppPurchaseId = request.getInAppPurchaseId();
        mContentPartnerProductId = request.getContentPartnerProductId();
        mIsoCurrency = request.getIsoCurrency();
        mCouponId = request.getCouponId();
        mLocationId = request.getLocationId();
        mMobilePurchaseType = request.getMobilePurchaseType();
        Location location = request.getLocation();
        mHasLocation = location != null;
        // Without a location the provider is null and both coordinates are 0; getLocation never
        // reads these values because mHasLocation is false.
        mLocationProvider = location != null ? location.getProvider() : null;
        mLatitude = location != null ? location.getLatitude() : 0d;
        mLongitude = location != null ? location.getLongitude() : 0d;
        mUserId = request.getUserId();
        mVoucherId = request.getVoucherId();
    }

    public UUID getRequestId() {
        return mRequestId;
    }

    /**
     * @return when this sale was first queued, in milliseconds since the epoch.
     */
    public long getCreatedMilliseconds() {
        return mCreatedMilliseconds;
    }

    public float getPricePoint() {
        return mPricePoint;
    }

    public Boolean getIsBillable() {
        return mIsBillable;
    }

    public Boolean getIsUpgrade() {
        return mIsUpgrade;
    }

    public int getDiscountCouponId() {
        return mDiscountCouponId;
    }

    public String getOrderId() {
        return mOrderId;
    }

    public String getPurchaseToken() {
        return mPurchaseToken;
    }

    public String getInAppPurchaseId() {
        return mInAppPurchaseId;
    }

    public int getContentPartnerProductId() {
        return mContentPartnerProductId;
    }

    public String getIsoCurrency() {
        return mIsoCurrency;
    }

    public int getCouponId() {
        return mCouponId;
    }

    public int getLocationId() {
        return mLocationId;
    }

    public MobilePurchaseType getMobilePurchaseType() {
        return mMobilePurchaseType;
    }

    /**
     * @return a new {@link Location} with the stored coordinates, or {@code null} if the sale had
     * none.
     */
    public Location getLocation() {
        if (!mHasLocation) return null;
        // A new instance is built on each call; accuracy, time and the other fields of the
        // original Location are not restored, only the provider and the coordinates.
        Location location = new Location(mLocationProvider);
        location.setLatitude(mLatitude);
        location.setLongitude(mLongitude);
        return location;
    }

    public long getUserId() {
        return mUserId;
    }

    public long getVoucherId() {
        return mVoucherId;
    }

    @Override
    public String toString() {
        // Shows only the IDs and leaves out the order ID, the purchase token and the price.
        return "PendingMobileSale{" +
                "mRequestId=" + mRequestId +
                ", mLocationId=" + mLocationId +
                ", mCouponId=" + mCouponId +
                ", mUserId=" + mUserId +
                '}';
    }
}
