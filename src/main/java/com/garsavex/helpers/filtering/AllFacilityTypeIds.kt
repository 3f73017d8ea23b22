/*
 * Maps a facility type list item to the typeId of its wrapped type.
 */
package com.garsavex.helpers.filtering

internal object AllFacilityTypeIds : (FacilityTypeListItem) -> Int {
    override fun invoke(it: FacilityTypeListItem): Int = it.type.typeId
}
