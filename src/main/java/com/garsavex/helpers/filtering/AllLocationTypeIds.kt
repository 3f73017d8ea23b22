/*
 * Maps a location type list item to its wrapped type's locationTypeId.
 */
package com.garsavex.helpers.filtering

internal object AllLocationTypeIds : (LocationTypeListItem) -> Int {
    override fun invoke(it: LocationTypeListItem): Int = it.type.locationTypeId
}
