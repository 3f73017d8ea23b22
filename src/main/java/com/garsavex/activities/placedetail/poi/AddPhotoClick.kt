/*
 * Adapts the fragment's onAddPhotoClick into a one-argument function that forwards each clicked
 * add-photo item.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.activities.gallery.AddPhotoItem

internal class AddPhotoClick(private val fragment: PoiDetailFragmentB) : Function1<AddPhotoItem, Unit> {
    override fun invoke(p1: AddPhotoItem) {
        fragment.onAddPhotoClick(p1)
    }
}
