/*
 * Keeps place lists that are not deleted and whose id is among the last-opened trip ids.
 */
package com.garsavex.activities.welcome

import com.garsavex.models.PlaceList
import java.util.UUID

class FilterTripsPredicate(private val lastOpenedTripIds: List<UUID>) : (PlaceList) -> Boolean {
    override fun invoke(p: PlaceList) = !p.isDeleted && p.placeListId in lastOpenedTripIds
}
