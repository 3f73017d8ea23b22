/*
 * Analytics event categories whose readable names are built as in EventAction: an explicit name if
 * given, otherwise the constant name lowercased with Locale.US, capitalized, with underscores
 * turned into spaces.
 */
package com.garsavex.analytics

import com.garsavex.helpers.StringUtils
import java.util.Locale

enum class EventCategory(explicitName: String? = null) {
    GUIDE,
    PACKAGE_DEAL,
    SETTINGS,
    TOURS,
    HOTELS,
    FLIGHTS,
    RESTAURANTS,
    TRAVEL_DEALS,
    ADS,
    /**
     * Explicit, to keep AB in capitals.
     */
    CUSTOM_AB_TEST_TRACKING("Custom AB test tracking"),
    MAP,
    TRIP_PLANNER,
    USER,
    PARTNER_CAMPAIGN,
    APP_MENU,
    APP_RATING,
    PUBLISHER;

    private val readableName: String = explicitName ?: StringUtils.capitalize(name.toLowerCase(Locale.US)).replace("_", " ")

    override fun toString(): String {
        return readableName
    }
}
