/*
 * Immutable value carrier for a completed package acquisition, holding the coupon ID, the linked
 * user's ID and email, and a message string. Every field is set once by the constructor and only
 * read afterwards.
 */
package com.garsavex.guide;

public final class AcquirePackageSuccessfulEvent {

    private final int mCouponId;
    private final long mLinkedUserId;
    private final String mLinkedUserEmail;
    private final String mMessage;

    public AcquirePackageSuccessfulEvent(int couponId, long linkedUserId, String linkedUserEmail, String message) {
        mCouponId = couponId;
        mLinkedUserId = linkedUserId;
        mLinkedUserEmail = linkedUserEmail;
        mMessage = message;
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

    public String getMessage() { return mMessage; }

}
