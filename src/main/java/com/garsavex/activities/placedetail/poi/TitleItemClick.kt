/*
 * Forwards each title item click to the fragment's onTitleItemClick as a one-argument function.
 */
package com.garsavex.activities.placedetail.poi

internal class TitleItemClick(private val fragment: PoiDetailFragmentB) : Function1<PoiTitleItem, Unit> {
    override fun invoke(p1: PoiTitleItem) {
        fragment.onTitleItemClick(p1)
    }
}
