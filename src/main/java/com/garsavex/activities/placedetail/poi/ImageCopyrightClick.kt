/*
 * Forwards the clicked gallery image to the fragment's onImageCopyrightClick, wrapped as a
 * one-argument function.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.activities.gallery.GalleryImage

internal class ImageCopyrightClick(private val fragment: PoiDetailFragmentB) : Function1<GalleryImage, Unit> {
    override fun invoke(p1: GalleryImage) {
        fragment.onImageCopyrightClick(p1)
    }
}
