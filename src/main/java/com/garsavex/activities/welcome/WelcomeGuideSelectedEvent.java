/*
 * Event carrying the guide chosen for the welcome screen and the strategy that chose it; the
 * nearest-guide selector may post it with a null guide.
 */
package com.garsavex.activities.welcome;

import com.garsavex.models.Guide;

public class WelcomeGuideSelectedEvent {
    private Guide mGuide;
    private WelcomeGuideSelectionStrategy mStrategy;

    public WelcomeGuideSelectedEvent(Guide guide, WelcomeGuideSelectionStrategy strategy) {
        mGuide = guide;
        mStrategy = strategy;
    }

    public Guide getGuide() {
        return mGuide;
    }

    public WelcomeGuideSelectionStrategy getStrategy() {
        return mStrategy;
    }

}
