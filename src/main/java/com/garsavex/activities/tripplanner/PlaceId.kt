/*
 * Identifies a place in a trip plan by its type plus a location id, a full tour id or a place-list
 * item id, and is built only through the factory methods. Equality compares type, location id and
 * tour id exactly, but compares item ids only when both sides have one.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.models.GuideLocation
import com.garsavex.models.PlaceListItem
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListItemType
import com.garsavex.models.Tour
import java.io.Serializable
import java.util.UUID

class PlaceId private constructor(
    @JvmField val type: PlaceListItemType,
    @JvmField val locationId: Int = 0,
    @JvmField val tourId: String = "",
    @JvmField val itemId: UUID? = null
) : Serializable {

    override fun toString(): String {
        return "PlaceId(type=$type, locationId=$locationId, tourId='$tourId', itemId=$itemId)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PlaceId

        if (type != other.type) return false
        if (locationId != other.locationId) return false
        if (tourId != other.tourId) return false
        // A null item id on either side matches any item id. So an id built from a location number
        // equals an id built from a stored item for that location.
        if (itemId != null && other.itemId != null && itemId != other.itemId) return false

        return true
    }

    override fun hashCode(): Int {
        var result = type.hashCode()
        result = 31 * result + locationId
        result = 31 * result + tourId.hashCode()
        // The item id only counts when there is neither a location id nor a tour id
        itemId?.let {
            // Leaving the item id out when another id is set keeps the hash codes the same for ids
            // that equals treats as equal. For example, from(5) and a stored item with location id
            // 5 get the same hash.
            if (locationId == 0 &&
                tourId.isBlank()
            ) {
                result = 31 * result + it.hashCode()
            }
        }
        return result
    }

    companion object {
        @JvmStatic
        fun from(locationId: Int): PlaceId {
            return PlaceId(PlaceListItemType.GARSAVEX_LOCATION, locationId)
        }

        @JvmStatic
        fun from(poi: GuideLocation): PlaceId {
            return from(poi.locationId)
        }

        @JvmStatic
        fun from(tour: Tour): PlaceId {
            return PlaceId(PlaceListItemType.TOUR, tourId = tour.fullTourId)
        }

        @JvmStatic
        fun from(item: PlaceListItem): PlaceId {
            return PlaceId(
                type = item.type,
                locationId = item.getIntData(PlaceListItemDataType.LOCATION_ID) ?: 0,
                tourId = item.getStringData(PlaceListItemDataType.FULL_TOUR_ID) ?: "",
                itemId = item.placeListItemId
            )
        }
    }
}
