/*
 * Reads the locationTypeGroupId of a location type as a function value.
 */
package com.garsavex.helpers.filtering

import com.garsavex.models.LocationType

internal object HandlesCategoryLocationGroupId : (LocationType) -> Int {
    override fun invoke(it: LocationType): Int = it.locationTypeGroupId
}
