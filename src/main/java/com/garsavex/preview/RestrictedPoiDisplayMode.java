package com.garsavex.preview;

import com.garsavex.helpers.TwLog;

/**
 * Represents the different display modes for POIs that are restricted in the POI overview list.
 */
public enum RestrictedPoiDisplayMode {
    VISIBLE,
    LOCKED,
    HIDDEN;

    public static RestrictedPoiDisplayMode nullableValueOf(final String name) {
        for (final RestrictedPoiDisplayMode value : RestrictedPoiDisplayMode.values()) {
            // Unlike PreviewRestrictionMode, matching here is case-sensitive, so callers pass an
            // upper-cased name.
            if (value.name().equals(name)) {
                return value;
            }
        }
        TwLog.w(RestrictedPoiDisplayMode.class, "Unknown name: " + name);
        return null;
    }
}
