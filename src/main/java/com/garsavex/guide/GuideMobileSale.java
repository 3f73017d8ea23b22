/*
 * Immutable record of a guide sold through a mobile sale: guide ID, location label, language,
 * name, linked user's ID and email, and the sale ID. Every field is final and set once by the
 * constructor. The constructor takes the location label before the language, while the getters
 * list language first.
 */
package com.garsavex.guide;

import com.garsavex.models.Language;
import com.garsavex.models.LocationTypeLabel;

public final class GuideMobileSale {

    private final int mGuideId;
    private final LocationTypeLabel mLocationTypeLabel;
    private final Language mLanguage;
    private final String mName;
    private final long mLinkedUserId;
    private final String mLinkedUserEmail;
    /**
     * Identifier of the sale itself, a long kept apart from the int guide ID.
     */
    private final long mMobileSaleId;

    public GuideMobileSale(int guideId, LocationTypeLabel locationTypeLabel, Language language, String name, long linkedUserId, String linkedUserEmail, long mobileSaleId) {
        mGuideId = guideId;
        mLocationTypeLabel = locationTypeLabel;
        mLanguage = language;
        mName = name;
        mLinkedUserId = linkedUserId;
        mLinkedUserEmail = linkedUserEmail;
        mMobileSaleId = mobileSaleId;
    }

    public int getGuideId() {
        return mGuideId;
    }

    public Language getLanguage() {
        return mLanguage;
    }

    public LocationTypeLabel getLocationTypeLabel() {
        return mLocationTypeLabel;
    }

    public String getName() {
        return mName;
    }

    public long getLinkedUserId() {
        return mLinkedUserId;
    }

    public String getLinkedUserEmail() {
        return mLinkedUserEmail;
    }

    public long getMobileSaleId() {
        return mMobileSaleId;
    }

}
