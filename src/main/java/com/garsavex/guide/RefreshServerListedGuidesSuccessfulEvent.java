/*
 * Carries the GuideList from a successful refresh of server-listed guides and returns that
 * reference unchanged.
 */
package com.garsavex.guide;

public class RefreshServerListedGuidesSuccessfulEvent {

    private final GuideList mGuideList;

    public RefreshServerListedGuidesSuccessfulEvent(GuideList guideList) {
        mGuideList = guideList;
    }

    public GuideList getGuideList() {
        return mGuideList;
    }
}
