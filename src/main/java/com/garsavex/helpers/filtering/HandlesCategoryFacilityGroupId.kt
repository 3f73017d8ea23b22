/*
 * Reads the facilityGroupId of a facility type as a function value.
 */
package com.garsavex.helpers.filtering

import com.garsavex.models.FacilityType

internal object HandlesCategoryFacilityGroupId : (FacilityType) -> Int {
    override fun invoke(it: FacilityType): Int = it.facilityGroupId
}
