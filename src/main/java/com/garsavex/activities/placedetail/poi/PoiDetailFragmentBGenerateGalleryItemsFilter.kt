/*
 * Predicate that drops zero-length files, which includes missing files.
 */
package com.garsavex.activities.placedetail.poi

import java.io.File

internal object PoiDetailFragmentBGenerateGalleryItemsFilter : (File) -> Boolean {

    override fun invoke(file: File) = file.length() > 0
}
