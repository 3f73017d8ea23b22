/*
 * Names each place a purchase can start. Each constant's display name is its name lowered under
 * Locale.US, run through StringUtils.capitalize, with underscores turned into spaces.
 */
package com.garsavex.analytics;

import com.garsavex.helpers.StringUtils;

import java.util.Locale;

public enum PurchaseSource {
    GUIDE_PURCHASE,
    GUIDE_UPGRADE,
    PACKAGE_PURCHASE,
    PREVIEW_UPSELL_OVERLAY,
    SALES_PUSH,
    UPSELL_INTENT,
    PHRASEBOOK,
    WELCOME;

    private final String mName;

    PurchaseSource() {
        mName = StringUtils.capitalize(name().toLowerCase(Locale.US)).replace("_", " ");
    }

    public String getName() {
        return mName;
    }

}
