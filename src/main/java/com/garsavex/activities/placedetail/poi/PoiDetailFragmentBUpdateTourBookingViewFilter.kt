/*
 * A reusable tour predicate for filter calls. Negative prices pass, since only an exact zero is
 * dropped.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Tour

/**
 * Keeps only tours whose priceEurocents is not exactly zero.
 */
internal object PoiDetailFragmentBUpdateTourBookingViewFilter : (Tour) -> Boolean {
    override operator fun invoke(it: Tour) = it.priceEurocents != 0L
}
