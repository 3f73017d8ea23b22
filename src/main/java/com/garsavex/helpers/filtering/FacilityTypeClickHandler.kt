/*
 * Forwards each facility type item click to the fragment's onFacilityTypeItemClicked handler.
 */
package com.garsavex.helpers.filtering

internal class FacilityTypeClickHandler(
        private val fragment: SubcategoryFilterTabFragment
) : (FacilityTypeListItem) -> Unit {
    override fun invoke(item: FacilityTypeListItem) {
        fragment.onFacilityTypeItemClicked(item)
    }
}
