/*
 * Forwards each clicked map snapshot item to the fragment's onMapSnapshotClick, wrapped as a
 * one-argument function.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.activities.placedetail.MapSnapshotItem

internal class MapSnapshotClick(private val fragment: PoiDetailFragmentB) : Function1<MapSnapshotItem, Unit> {
    override fun invoke(p1: MapSnapshotItem) {
        fragment.onMapSnapshotClick(p1)
    }
}
