/*
 * Maps a list element to its location type ID; throws ClassCastException for anything that is not
 * a LocationTypeListItem.
 */
package com.garsavex.helpers.filtering

internal object SubcategoryFilterTabFragmentLocationTypeTypeId : (@ParameterName("it") Any) -> Int {

    override fun invoke(it: Any): Int {
        return (it as LocationTypeListItem).type.locationTypeId
    }
}
