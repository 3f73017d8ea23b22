/*
 * Forwards each clicked tour to the fragment's onInlinePromotedTourClick, wrapped as a
 * one-argument function.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Tour

internal class InlinePromotedTourClick(private val fragment: PoiDetailFragmentB) : Function1<Tour, Unit> {
    override fun invoke(p1: Tour) {
        fragment.onInlinePromotedTourClick(p1)
    }
}
