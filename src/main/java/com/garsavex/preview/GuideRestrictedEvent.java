/*
 * Carries the guide ID, trip ID and language of a restricted guide, and isForGuide reports whether
 * a given Guide matches all three.
 */
package com.garsavex.preview;

import com.garsavex.models.Guide;
import com.garsavex.models.Language;

public class GuideRestrictedEvent
{
    private int mGuideId;
    private int mTripId;
    private Language mLanguage;

    /**
     * Constructor
     *
     * @param guideId
     * @param tripId
     * @param language
     */
    public GuideRestrictedEvent(int guideId, int tripId, Language language)
    {
        mGuideId = guideId;
        mTripId = tripId;
        mLanguage = language;
    }

    public int getGuideId()
    {
        return mGuideId;
    }

    public int getTripId()
    {
        return mTripId;
    }

    public Language getLanguage()
    {
        return mLanguage;
    }

    public boolean isForGuide(Guide guide)
    {
        // A match needs equal guide and trip IDs and the same Language reference, since language
        // is compared with ==.
        return guide.getGuideId() == mGuideId
            && guide.getTripId() == mTripId
            && guide.getLanguage() == mLanguage;
    }
}
