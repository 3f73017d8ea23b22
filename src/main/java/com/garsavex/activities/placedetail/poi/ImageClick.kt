/*
 * Forwards a clicked gallery image and its integer argument, unchanged, to the fragment's
 * onImageClick as a two-argument function.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.activities.gallery.GalleryImage

internal class ImageClick(private val fragment: PoiDetailFragmentB) : Function2<GalleryImage, Int, Unit> {
    override fun invoke(p1: GalleryImage, i: Int) {
        fragment.onImageClick(p1, i)
    }
}
