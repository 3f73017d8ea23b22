/*
 * Maps each user POI photo file to a GalleryImage by delegating to
 * PhotoManager.userPoiPhotoToGalleryImage, keeping no state.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.activities.gallery.GalleryImage
import com.garsavex.image.PhotoManager

import java.io.File

internal object PoiDetailFragmentBGenerateGalleryItemsMapper : (File) -> GalleryImage {

    override fun invoke(file: File): GalleryImage = PhotoManager.userPoiPhotoToGalleryImage(file)
}
