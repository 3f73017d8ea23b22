package com.garsavex.guide;

import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeLabel;

import java.util.Date;

/**
 * Record of a restored guide purchase, tying the guide and linked user to the mobile sale and its
 * purchase date.
 */
public class GuideRestoredPurchase {

    private final int mGuideId;
    private final Language mLanguage;
    private final LocationTypeLabel mLocationTypeLabel;
    private final String mName;
    private final long mLinkedUserId;
    private final String mLinkedUserEmail;
    private final long mMobileSaleId;
    private final Date mPurchaseDate;

    public GuideRestoredPurchase(int guideId, Language language, LocationTypeLabel locationTypeLabel, String name, long linkedUserId, String linkedUserEmail, long mobileSaleId, Date purchaseDate) {
        mGuideId = guideId;
        mLanguage = language;
        mLocationTypeLabel = locationTypeLabel;
        mName = name;
        mLinkedUserId = linkedUserId;
        mLinkedUserEmail = linkedUserEmail;
        mMobileSaleId = mobileSaleId;
        mPurchaseDate = purchaseDate;
    }

    public int getGuideId() {
        return mGuideId;
    }

    public LocationTypeLabel getLocationTypeLabel() {
        return mLocationTypeLabel;
    }

    public String getName() {
        return mName;
    }

    /**
     * The linked user ID for the guide.
     */
    public long getLinkedUserId() {
        return mLinkedUserId;
    }

    /**
     * The linked user email for the guide.
     */
    public String getLinkedUserEmail() {
        return mLinkedUserEmail;
    }

    /**
     * The ID of the mobile sale which this restoration is based upon.
     */
    public long getMobileSaleId() {
        return mMobileSaleId;
    }

    /**
     * The date when the purchase was made.
     */
    public Date getPurchaseDate() {
        return mPurchaseDate;
    }
}
