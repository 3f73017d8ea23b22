/*
 * Predicate accepting only TripTourGalleryItem instances, so null yields false.
 */
package com.garsavex.activities.tripplanner

internal object TourGalleryItemFilter : (Any?) -> Boolean
{
    override fun invoke(any: Any?) : Boolean = any is TripTourGalleryItem
}
