/*
 * Exposes the fragment's onUserPhotoUploaded handler as a plain function that takes a
 * PoiPhotoUploadResult.
 */
package com.garsavex.activities.placedetail.poi

internal fun PoiDetailFragmentB.photoUploadedCallback(): (PoiPhotoUploadResult) -> Unit =
        this::onUserPhotoUploaded
