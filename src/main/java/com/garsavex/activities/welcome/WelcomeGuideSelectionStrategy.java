package com.garsavex.activities.welcome;

/**
 * The different possible selection strategies. Please note that {@link #NEAREST} is only
 * used if the application has the location permission and location services are enabled.
 */
public enum WelcomeGuideSelectionStrategy {
    /**
     * Attempt to show the nearest guide.
     */
    NEAREST(NearestGuideSelector.class, true),
    /**
     * Show the guide that was last opened.
     */
    LAST_OPENED(LastOpenedGuideSelector.class, true),
    /**
     * Show the guide of a single guide app.
     */
    SINGLE_GUIDE_APP(SingleGuideAppSelector.class, false),
    /**
     * A guide with a certain ID will be chosen.
     */
    GUIDE_ID(GuideByIdSelector.class, false),
    /**
     * No welcome guide is selected.
     */
    NONE(null, false);

    private Class<? extends WelcomeGuideSelector> mType;
    private boolean mShouldRefresh;

    /**
     * Passing shouldRefresh as true lets a strategy run again even when it already produced the
     * current guide.
     */
    WelcomeGuideSelectionStrategy(Class<? extends WelcomeGuideSelector> type, boolean shouldRefresh) {
        mType = type;
        mShouldRefresh = shouldRefresh;
    }

    /**
     * @return whether a selection with this strategy should be repeated even if it is already the current one
     */
    public boolean shouldRefresh() {
        return mShouldRefresh;
    }

    /**
     * A new selector is created for every call through its no-argument constructor. NONE has no
     * selector type, so calling this on NONE fails, which is why the runnable never calls it for
     * NONE.
     */
    public WelcomeGuideSelector newSelector() {
        try {
            return mType.newInstance();
        }
        catch (Exception exception) {
            throw new IllegalStateException(
                    "Could not instantiate welcome guide selector for selection strategy: " + name(),

                    exception);
        }
    }
}
