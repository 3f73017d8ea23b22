/*
 * Returns a location type's locationTypeGroupId, the same value as HandlesCategoryLocationGroupId.
 */
package com.garsavex.helpers.filtering

import com.garsavex.models.LocationType

internal object HandlesCategoryLocationGroupIdAlt : (LocationType) -> Int {
    override fun invoke(it: LocationType): Int = it.locationTypeGroupId
}
