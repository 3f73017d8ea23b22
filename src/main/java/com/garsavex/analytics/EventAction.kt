/*
 * Analytics event actions whose toString gives a readable name, either passed in explicitly or
 * derived from the constant name.
 */
package com.garsavex.analytics

import com.garsavex.helpers.StringUtils
import java.util.Locale

enum class EventAction(explicitName: String? = null) {
    PURCHASE_CLICKED,
    UPGRADE_CLICKED,
    COUPON_CLICKED,
    MAP_DOWNLOAD_CLICKED,
    PREVIEW_CLICKED,
    RESTORE_PURCHASE_CLICKED,
    DELETE_GUIDE_CLICKED,
    GUIDE_UPDATE_CLICKED,
    FULL_DOWNLOAD_CLICKED,
    PHOTO_DOWNLOAD_CLICKED,
    EVENT_DISCOUNT_CLICKED,
    PERMISSION_GRANTED,
    VARIANT_ASSIGNED,
    CLICKED_OUT,
    NAVIGATION_STARTED,
    TRIP_CREATED,
    ADDED_TO_TRIP,
    PIN_CREATED,
    SIGNED_UP,
    SIGNED_IN,
    SIGNED_OUT,
    GARSAVEX_RECOMMENDS_CHAPTER_CLICKED,
    COUPON_REDEEMED,
    GIFT_A_PACKAGE_LOST_VOUCHER_CLICKED,
    GUIDE_DOWNLOAD_STATUS_INDICATOR_CLICKED,
    HOME_BASE_SET,
    HOME_BASE_BOOKING_DIALOG_BUTTON_CLICKED,
    TRIP_START_DATE_SET,
    TRIP_OPTIMIZATION_CLICKED,
    PULLED_TO_REFRESH,
    /**
     * The explicit name keeps the apostrophe, which the derived form cannot produce from
     * WHATS_INCLUDED_CLICKED.
     */
    WHATS_INCLUDED_CLICKED("What's included clicked"),
    OUTDATED_GUIDE_OPENED,
    STORAGE_LOCATION_CHANGED,
    POSITIVE_CLICKED,
    NEGATIVE_CLICKED,
    NEUTRAL_CLICKED,
    PLACE_FILTERS_APPLIED,
    RATING_CLICKED,
    /**
     * Explicit names keep POI in capitals, which the lowercasing derivation would lose.
     */
    POI_PHOTO_UPLOAD_CLICKED("POI photo upload clicked"),
    POI_PHOTO_UPLOADED("POI photo uploaded"),
    PHRASEBOOK_PHRASE_CLICKED,
    PHRASEBOOK_SECTION_VIEWED,
    INTRODUCTION_ANALYTICS_CONSENT_CLICKED,
    PRIVACY_SETTINGS_CONSENT_CLICKED,
    CONTEXTUAL_CONSENT_CLICKED,
    DEEPLINK_APP_INSTALLED,
    GAME_COMPLETED,
    SHORTCUT_OPENED,
    EXTERNAL_MAPS_LINK_CLICKED,
    WELCOME_ACCOUNT_CLICKED,
    WELCOME_POPULAR_GUIDE_CLICKED,
    WELCOME_RECENT_GUIDE_CLICKED,
    WELCOME_RECENT_TRIP_CLICKED,
    WELCOME_OFFER_CLICKED,
    TRIP_DAY_TOUR_UPSELL_SHOWN,
    TRIP_DAY_TOUR_UPSELL_DISMISSED,
    TRIP_DAY_TOUR_UPSELL_SWIPED;

    /**
     * Computed once per constant, and Locale.US keeps the lowercasing independent of the device
     * locale (for example, Turkish dotless i). For PURCHASE_CLICKED, the name is lowercased to
     * purchase_clicked, passed through StringUtils.capitalize, and then its underscores become
     * spaces.
     */
    private val readableName: String = explicitName ?: StringUtils.capitalize(name.toLowerCase(Locale.US)).replace("_", " ")

    override fun toString(): String {
        return readableName
    }
}
