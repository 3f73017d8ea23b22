/*
 * Extracts the facility type id from a facility type filter option.
 */
package com.garsavex.helpers.filtering

internal object FacilityTypeFilterOptionId : (FacilityTypeFilterOption) -> Int {
    override fun invoke(option: FacilityTypeFilterOption): Int {
        return option.facilityTypeId
    }
}
