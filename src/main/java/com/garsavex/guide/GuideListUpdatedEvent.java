/*
 * Carries the replacement GuideList to listeners; the reference is fixed at construction.
 */
package com.garsavex.guide;

public final class GuideListUpdatedEvent {

    private final GuideList mGuideList;

    public GuideListUpdatedEvent(GuideList guideList) {
        mGuideList = guideList;
    }

    /**
     * @return The updated guide list.
     */
    public GuideList getGuideList() {
        return mGuideList;
    }

}
