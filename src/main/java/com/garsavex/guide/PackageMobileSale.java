/*
 * Serializable record of a package sold through a mobile sale: name, coupon ID, language, linked
 * user's ID and email, notification text, uses left and sale ID. The constructor takes the sale ID
 * third, between the coupon ID and the language, which differs from the field order.
 */
package com.garsavex.guide;

import com.garsavex.models.Language;

import java.io.Serializable;

public final class PackageMobileSale implements Serializable {

    private final String mName;
    private final int mCouponId;
    private final Language mLanguage;
    private final long mLinkedUserId;
    private final String mLinkedUserEmail;
    private final String mNotification;
    private final int mUsesLeft;
    private long mMobileSaleId;

    public PackageMobileSale(String name, int couponId, long mobileSaleId, Language language, long linkedUserId, String linkedUserEmail, String notification, int usesLeft) {
        mName = name;
        mCouponId = couponId;
        mMobileSaleId = mobileSaleId;
        mLanguage = language;
        mLinkedUserId = linkedUserId;
        mLinkedUserEmail = linkedUserEmail;
        mNotification = notification;
        mUsesLeft = usesLeft;
    }

    public String getName() {
        return mName;
    }
    public long getMobileSaleId() {
        return mMobileSaleId;
    }
    public int getCouponId() {
        return mCouponId;
    }
    public long getLinkedUserId() {
        return mLinkedUserId;
    }
    public String getLinkedUserEmail() {
        return mLinkedUserEmail;
    }

    public String getNotification() {
        return mNotification;
    }

    public int getUsesLeft() {
        // Returned exactly as passed to the constructor; no range check is applied, so zero or
        // negative counts pass through unchanged.
        return mUsesLeft;
    }

    public Language getLanguage() {
        return mLanguage;
    }
}
