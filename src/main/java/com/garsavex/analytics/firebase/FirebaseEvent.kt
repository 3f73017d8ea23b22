/*
 * Names come from the constants, e.g. APP_RATING_CLICKED becomes app_rating_clicked; Locale.US
 * keeps the lower-casing the same on every device language.
 */
package com.garsavex.analytics.firebase

import java.util.Locale

/**
 * Firebase events that have no [com.garsavex.analytics.EventAction]; toString() is the event name,
 * the constant in lower case, as for the actions.
 */
enum class FirebaseEvent {
    AFFILIATE_CLICKED,
    APP_RATING_CLICKED,
    PRODUCT_PURCHASED;

    override fun toString(): String = name.toLowerCase(Locale.US)
}
