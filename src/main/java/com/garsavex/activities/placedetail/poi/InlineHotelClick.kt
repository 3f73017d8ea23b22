/*
 * Forwards each clicked affiliate to the fragment's onInlineHotelClick, wrapped as a one-argument
 * function.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Affiliate

internal class InlineHotelClick(private val fragment: PoiDetailFragmentB) : Function1<Affiliate, Unit> {
    override fun invoke(p1: Affiliate) {
        fragment.onInlineHotelClick(p1)
    }
}
