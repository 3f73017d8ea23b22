package com.garsavex.activities.welcome

import com.garsavex.activities.tripplanner.PlaceListCardModel
import com.garsavex.models.PlaceList

/**
 * Trips and card models are held side by side and are not checked against each other.
 */
data class WelcomeTripsItem(val trips: List<PlaceList>, val cardModels: List<PlaceListCardModel>) {

    // Items of this type are equal regardless of their content
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Any two instances compare equal, so the row keeps its identity when its trips change.
        return javaClass == other?.javaClass
    }

    override fun hashCode(): Int = javaClass.hashCode()
}
