/*
 * Enumerates fixed screens as ScreenView values. Each constant computes its screen name once at
 * construction and returns it from getScreenName.
 */
package com.garsavex.analytics;

import com.garsavex.helpers.StringUtils;

import java.util.Locale;

public enum StaticScreenView implements ScreenView {
    INTRODUCTION,
    WELCOME,
    GUIDES,
    SPECIAL_OFFERS,
    GUIDE_PURCHASE,
    PACKAGE_PURCHASE,
    GUIDE_START,
    GUIDE_UPGRADE,
    GUIDE_SEARCH,
    TRANSACTION,
    MAP,
    TRIP_PLANNER,
    /**
     * An explicit name replaces the derived one for this constant. Constants without an argument
     * go through the no-argument constructor.
     */
    POI_DETAIL("POI detail"),
    PIN_DETAIL,
    TOUR_DETAIL,
    FLIGHTS,
    NEAR_ME_NOW,
    GIFT_A_PACKAGE,
    GIFT_A_PACKAGE_VOUCHER_PREVIEW,
    POI_FEEDBACK("POI feedback"),
    TRIP_OVERVIEW,
    DAY_OVERVIEW,
    CREATE_TRIP,
    EDIT_TRIP,
    SELECT_FROM_SEARCH,
    SELECT_FROM_MAP,
    PLACE_CATEGORY_FILTERING,
    PLACE_SUBCATEGORY_FILTERING,
    PLACE_SORTING,
    TRIP_FILTERING,
    DISTANCE_FILTERING,
    PLACE_SEARCH,
    PRIVACY_SETTINGS,
    PHRASEBOOK_SEARCH,
    PHRASE_SEARCH;

    private final String mScreenName;

    StaticScreenView() {
        this(null);
    }

    StaticScreenView(final String screenName) {
        // Null, which the no-argument constructor always passes, means the name is derived. For
        // example, PLACE_SORTING is lowered to place_sorting under Locale.US, so the result never
        // depends on the device language. It is then passed to capitalize, and its underscore
        // becomes a space.
        if(screenName == null) {
            mScreenName = StringUtils.capitalize(name().toLowerCase(Locale.US)).replace("_", " ");
        }
        else {
            mScreenName = screenName;
        }
    }

    @Override
    public String getScreenName() {
        return mScreenName;
    }

}
