/*
 * Orders files by last-modified time, oldest first, and non-File arguments fail the cast.
 */
package com.garsavex.activities.placedetail.poi

import java.io.File

internal class PoiDetailFragmentBLoadUserPoiPhotosComparator<T> : Comparator<T> {

    override fun compare(a: T, b: T) = compareValues((a as File).lastModified(), (b as File).lastModified())

}
