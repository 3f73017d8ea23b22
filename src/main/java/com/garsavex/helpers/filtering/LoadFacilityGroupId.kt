/*
 * Returns a facility type's facilityGroupId, the same result as HandlesCategoryFacilityGroupId.
 */
package com.garsavex.helpers.filtering

import com.garsavex.models.FacilityType

internal object LoadFacilityGroupId : (FacilityType) -> Int {
    override fun invoke(it: FacilityType): Int {
        return it.facilityGroupId
    }
}
