package com.garsavex.guide;

import com.garsavex.models.Language;
import com.garsavex.models.PackageDeal;

import java.util.Collections;
import java.util.List;

/**
 * Package state for one coupon and one linked user. Equality and hash use only the coupon ID and
 * linked user ID.
 */
public class PackageDataModel {

    /**
     * Linked user ID marking a coupon as not acquired.
     */
    public static final long UNACQUIRED_PACKAGE_LINKED_USER_ID = -1;

    private final int mCouponId;
    private final Language mLanguage;
    private final String mName;
    private final long mLinkedUserId;
    private final List<String> mLinkedUserEmails;
    private final String mNotification;
    private final int mUsesLeft;
    private final PackageDeal mPackageDeal;
    private final boolean mIsPromoted;

    /**
     * The email list is stored as given and may be null; the getter replaces null with an empty
     * list.
     */
    public PackageDataModel(int couponId, Language language, String name, long linkedUserId, List<String> linkedUserEmails, String notification, int usesLeft, PackageDeal packageDeal, boolean isPromoted) {
        mCouponId = couponId;
        mLanguage = language;
        mName = name;
        mLinkedUserId = linkedUserId;
        mLinkedUserEmails = linkedUserEmails;
        mNotification = notification;
        mUsesLeft = usesLeft;
        mPackageDeal = packageDeal;
        mIsPromoted = isPromoted;
    }

    /**
     * The ID that uniquely identifies the coupon.
     * @return coupon identifier.
     */
    public int getCouponId() {
        return mCouponId;
    }

    /**
     * The language for the package.
     * @return language enum
     */
    public Language getLanguage(){
        return mLanguage;
    }

    /**
     * The name for the Package.
     * @return Package name.
     */
    public String getName() {
        return mName;
    }

    /**
     * The ID of the user linked to this package, or
     * {@link #UNACQUIRED_PACKAGE_LINKED_USER_ID} if the coupon has not been acquired.
     */
    public long getLinkedUserId() {
        return mLinkedUserId;
    }

    /**
     * The email addresses of the users linked to this package, or an empty list if none
     * are set.  Never returns {@code null}.
     * @return list of linked emails.
     */
    public List<String> getLinkedUserEmails() {
        return mLinkedUserEmails == null ? Collections.<String>emptyList() : mLinkedUserEmails;
    }

    /**
     * The message to be displayed to the user.
     * @return Notification to be displayed to the user
     */
    public String getNotification() {
        return mNotification;
    }

    /**
     * The number of uses the customer has left for this package.
     * @return uses left
     */
    public int getUsesLeft() {
        return mUsesLeft;
    }

    /**
     * The associated package deal.
     * @return Package deal
     */
    public PackageDeal getPackageDeal() {
        return mPackageDeal;
    }

    /**
     * If the package should be promoted or not.
     * @return promoted value
     */
    public boolean isPromoted() {
        return mIsPromoted;
    }


    /**
     * Detects whether or not the coupon was acquired.
     *
     * @return {@code true} if the linked user ID is not {@link #UNACQUIRED_PACKAGE_LINKED_USER_ID}.
     */
    public boolean isAcquired() {
        return mLinkedUserId != UNACQUIRED_PACKAGE_LINKED_USER_ID;
    }

    /**
     * Determines if the package is linked to a specific user
     *
     * @param userId The user to be checked
     * @return {@code true} if the package is linked to the user; {@code false} otherwise
     */
    public boolean isPurchased(long userId) {
        return mLinkedUserId == userId;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        PackageDataModel that = (PackageDataModel) o;

        // Name, uses left, deal and promoted flag are left out, so two packages that differ only
        // in those are equal.
        if (mCouponId != that.mCouponId) return false;
        return mLinkedUserId == that.mLinkedUserId;
    }

    @Override
    public int hashCode() {
        int result = mCouponId;
        // Folds the 64-bit user ID into 32 bits the same way Long.hashCode does.
        result = 31 * result + ((int) (mLinkedUserId ^ (mLinkedUserId >>> 32)));
        return result;
    }

    @Override
    public String toString() {
        return "PackageDataModel{" +
                "mCouponId=" + mCouponId +
                ", mLanguage=" + mLanguage +
                ", mName='" + mName + '\'' +
                ", mLinkedUserId=" + mLinkedUserId +
                ", mLinkedUserEmails=" + mLinkedUserEmails +
                ", mNotification='" + mNotification + '\'' +
                ", mUsesLeft=" + mUsesLeft +
                ", mPackageDeal=" + mPackageDeal +
                ", mIsPromoted=" + mIsPromoted +
                '}';
    }
}
