/*
 * Describes one tour upsell: the named places within the day, a count of other places, and the
 * tour. Equality and hashing use only the tour.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.models.Tour

data class TripTourUpsellItem(
        val inDayPlaces: List<String>,
        val otherPlacesCount: Int,
        val tour: Tour
) {

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TripTourUpsellItem

        return tour == other.tour
    }

    override fun hashCode(): Int {
        return tour.hashCode()
    }

}
