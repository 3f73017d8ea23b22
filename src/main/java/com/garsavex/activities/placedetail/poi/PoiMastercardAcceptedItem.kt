/*
 * Declares an internal class with no members, state or behavior of its own.
 */
package com.garsavex.activities.placedetail.poi

internal class PoiMastercardAcceptedItem
