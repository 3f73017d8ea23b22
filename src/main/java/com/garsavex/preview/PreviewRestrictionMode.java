/*
 * Lists the preview restriction modes, each tied to the handler class that implements it. The
 * manager looks up a mode by the name stored in the guide's meta data and asks it for a fresh
 * handler.
 */
package com.garsavex.preview;

import com.garsavex.helpers.TwLog;

import java.util.Locale;

public enum PreviewRestrictionMode {
    BY_POSITION_IN_POI_LIST(RestrictionByPositionInPoiListHandler.class),
    BY_HOURS_SINCE_GUIDE_DOWNLOAD(RestrictionByHoursSinceGuideDownloadHandler.class),
    BY_MINUTES_OF_GUIDE_USAGE(RestrictionByMinutesOfGuideUsageHandler.class),
    BY_NUMBER_OF_POI_DETAIL_ACCESSES(RestrictionByPoiDetailAccessCountHandler.class);

    private Class<? extends RestrictionModeHandler> mType;

    PreviewRestrictionMode(final Class<? extends RestrictionModeHandler> type) {
        mType = type;
    }

    /**
     * @return a new restriction mode handler instance
     */
    public RestrictionModeHandler newHandlerInstance() {
        try {
            // newInstance needs an accessible no-argument constructor; any failure is printed and
            // rethrown as IllegalStateException.
            return mType.newInstance();
        } catch (final Exception e) {
            e.printStackTrace();
            throw new IllegalStateException(
                    "The PreviewRestrictionModeHandler object could not be instantiated!\n" +
                            "Make sure that " + mType.getSimpleName()
                            + " has an accessible empty constructor.");
        }
    }

    /**
     * Matches without regard to case by upper-casing with Locale.US, so "by_position_in_poi_list"
     * finds BY_POSITION_IN_POI_LIST. A null name becomes "NULL" and, like any unknown name, is
     * logged and returns null.
     */
    public static PreviewRestrictionMode nullableValueOf(final String name) {
        for (final PreviewRestrictionMode value : PreviewRestrictionMode.values()) {
            if (value.name().equals(String.valueOf(name).toUpperCase(Locale.US))) {
                return value;
            }
        }

        TwLog.w(PreviewRestrictionMode.class, "Unknown name: " + name);
        return null;
    }
}
