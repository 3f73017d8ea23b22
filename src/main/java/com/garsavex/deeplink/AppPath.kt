/*
 * Defines the path names used for deeplink destinations; OPEN_GUIDE remains only as a deprecated
 * alias for GUIDES.
 */
package com.garsavex.deeplink

object AppPath {
    const val MAP = "map"
    const val TRIPS = "trips"
    const val LOCATIONS = "locations"
    const val SPECIAL_OFFERS = "special_offers"
    const val GUIDES = "guides"
    const val TRANSFER_PURCHASES = "transfer_purchases"

    @Deprecated("Please use AppPath.GUIDES instead.", ReplaceWith("GUIDES"))
    const val OPEN_GUIDE = "open_guide"
}
