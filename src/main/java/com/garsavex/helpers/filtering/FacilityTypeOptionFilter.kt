/*
 * Accepts an option only if its facilityTypeId is in the given set, so an empty set rejects all.
 */
package com.garsavex.helpers.filtering

internal class FacilityTypeOptionFilter (
        private val allFacilityTypeIds: Set<Int>
) : (FacilityTypeFilterOption) -> Boolean {
    override fun invoke(option: FacilityTypeFilterOption): Boolean =
            allFacilityTypeIds.contains(option.facilityTypeId)
}
