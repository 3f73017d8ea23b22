/*
 * Matches place-list links whose item's FULL_TOUR_ID string equals the given id.
 */
package com.garsavex.activities.placedetail.tour

import com.garsavex.helpers.filtering.Predicate
import com.garsavex.models.PlaceListItemDataType
import com.garsavex.models.PlaceListToPlaceListItem

class PlaceTourPredicate(private val fullTourId: String) : Predicate<PlaceListToPlaceListItem> {
    override fun apply(candidate: PlaceListToPlaceListItem?): Boolean {
        // A null candidate or item gives null, which never equals fullTourId.
        val stringData = candidate?.placeListItem?.getStringData(PlaceListItemDataType.FULL_TOUR_ID)
        return stringData == fullTourId
    }
}
