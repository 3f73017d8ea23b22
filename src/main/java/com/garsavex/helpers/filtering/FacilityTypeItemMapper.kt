/*
 * Builds a list item for a facility type, passing null and whether enabledTypes contains its
 * typeId.
 */
package com.garsavex.helpers.filtering

import com.garsavex.models.FacilityType

internal class FacilityTypeItemMapper(
        private val enabledTypes: Set<Int>
) : (FacilityType) -> FacilityTypeListItem  {
    override fun invoke(type: FacilityType): FacilityTypeListItem {
        return FacilityTypeListItem(type, null, enabledTypes.contains(type.typeId))
    }
}
