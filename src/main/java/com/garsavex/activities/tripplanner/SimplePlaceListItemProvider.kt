package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceListItem

/**
 * A [PlaceListItemProvider] retrieving data from an existing [PlaceListItem].
 */
class SimplePlaceListItemProvider(val item: PlaceListItem) : PlaceListItemProvider {

    /**
     * Always returns the wrapped item unchanged, with no database access.
     */
    override fun getPlaceListItem(): PlaceListItem {
        return item
    }
}
