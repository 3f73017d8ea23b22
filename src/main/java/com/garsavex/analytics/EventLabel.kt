/*
 * Event labels print fully lowercase with spaces, so ADDRESS_SEARCH becomes address search.
 */
package com.garsavex.analytics

import java.util.Locale

enum class EventLabel {
    FACILITY,
    PIN,
    ADDRESS_SEARCH,
    LONG_TAP,
    POSITIVE,
    NEUTRAL,
    NEGATIVE,
    TOUR;

    override fun toString(): String {
        return name.replace("_", " ").toLowerCase(Locale.US)
    }
}
