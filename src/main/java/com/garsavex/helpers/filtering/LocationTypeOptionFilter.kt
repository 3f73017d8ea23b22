/*
 * Accepts a location type option only when its locationTypeId is in the given set.
 */
package com.garsavex.helpers.filtering

internal class LocationTypeOptionFilter (
        private val allLocationTypeIds: Set<Int>
) : (LocationTypeFilterOption) -> Boolean {
    override fun invoke(option: LocationTypeFilterOption): Boolean =
            allLocationTypeIds.contains(option.locationTypeId)
}
