/*
 * Click handler for a location type list item that passes the item straight to the fragment's
 * click method.
 */
package com.garsavex.helpers.filtering

internal class SubcategoryFilterTabFragmentLocationTypeTagClick(private val fragment: SubcategoryFilterTabFragment)
    : (@ParameterName("item") LocationTypeListItem) -> Unit {
    override fun invoke(item: LocationTypeListItem) {
        fragment.onLocationTypeItemClicked(item)
    }
}
