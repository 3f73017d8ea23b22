package com.garsavex.activities.welcome

import com.garsavex.models.PlaceList
import java.util.UUID

// Orders trips by their position in the last-opened list
class TripsSortComparator<T>(private val lastOpenedTripIds: List<UUID>) : Comparator<T> {
    override fun compare(a: T, b: T): Int {
        // Ids missing from the list get index -1 and sort before every listed trip.
        return lastOpenedTripIds.indexOf((a as PlaceList).placeListId).compareTo(
            lastOpenedTripIds.indexOf(
                (b as PlaceList).placeListId
            )
        )
    }
}
