/*
 * Wraps a list of tour upsells, and equality treats every instance as equal whatever its contents.
 */
package com.garsavex.activities.tripplanner

data class TripTourGalleryItem(
        val tourUpsells: List<TripTourUpsellItem>
) {

    override fun equals(other: Any?) =
            this === other || (javaClass == other?.javaClass)

    override fun hashCode() =
            javaClass.hashCode()

}
