/*
 * Exposes the fragment's onDescriptionItemClick as a one-argument function for description item
 * clicks.
 */
package com.garsavex.activities.placedetail.poi

internal class DescriptionItemClick(private val fragment: PoiDetailFragmentB) : Function1<PoiDescriptionItem, Unit> {
    override fun invoke(p1: PoiDescriptionItem) {
        fragment.onDescriptionItemClick(p1)
    }
}
