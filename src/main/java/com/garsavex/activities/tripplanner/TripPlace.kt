package com.garsavex.activities.tripplanner

import com.garsavex.models.GuideLocation
import com.garsavex.models.PlaceListToPlaceListItem
import com.garsavex.models.Tour
import java.io.Serializable

/**
 * An entry in the list of places, to be visited on a certain day of the trip.
 *
 * The [TripPlace] also plugs in related data, for example [GuideLocation] (POI)
 * or [Tour].
 */
data class TripPlace(val mapping: PlaceListToPlaceListItem,
                     val poi: GuideLocation?,
                     val tour: Tour? = null,
                     val isHomeBase: Boolean) : Serializable {

    /**
     * Ignore all fields except the mapping
     */
    override fun equals(other: Any?): Boolean {
        // Two entries are equal when their mappings are equal, even if poi, tour or isHomeBase
        // differ, so list diffing sees them as the same entry.
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TripPlace

        if (mapping != other.mapping) return false

        return true
    }

    /**
     * Ignore all fields except the mapping
     */
    override fun hashCode(): Int {
        // Must hash only the mapping to stay consistent with equals; hashing poi or tour would
        // split equal entries in hash sets.
        return mapping.hashCode()
    }
}
