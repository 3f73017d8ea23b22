/*
 * Holds a photo file together with a numeric media id as read-only values.
 */
package com.garsavex.activities.placedetail.poi

import java.io.File

data class PoiPhotoUploadResult(
        @JvmField val photoFile: File,
        @JvmField val mediaId: Long
)
