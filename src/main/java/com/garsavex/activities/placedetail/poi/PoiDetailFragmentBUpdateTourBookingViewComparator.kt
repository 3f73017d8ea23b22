/*
 * Generic only in its signature. Equal prices compare as zero, so a stable sort keeps equally
 * priced tours in their prior order.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Tour
import java.util.Comparator

/**
 * Sorts tours by priceEurocents, ascending. Every element is cast to Tour, so any other type
 * throws ClassCastException.
 */
class PoiDetailFragmentBUpdateTourBookingViewComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T): Int = compareValues((a as Tour).priceEurocents, (b as Tour).priceEurocents)
}
