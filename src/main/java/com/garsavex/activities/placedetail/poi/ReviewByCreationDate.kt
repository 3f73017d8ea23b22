/*
 * Orders items by ascending creationDate; each argument is cast to Review, so any other type
 * throws.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.models.Review
import kotlin.comparisons.compareValues

class ReviewByCreationDate<T> : Comparator<T> {

    override fun compare(a: T, b: T): Int {
        a as Review
        b as Review
        return compareValues(a.creationDate, b.creationDate)
    }
}
