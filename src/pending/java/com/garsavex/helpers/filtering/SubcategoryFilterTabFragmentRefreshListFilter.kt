package com.garsavex.helpers.filtering

internal class SubcategoryFilterTabFragmentRefreshListFilter(private val outer: SubcategoryFilterTabFragmentRefreshList) : (@ParameterName("it") Any) -> Boolean {
    override fun invoke(it: Any): Boolean {
        // Keeps the hidden section entry and all location type items.
        return it == outer.fragment.hiddenLocationTypeSection || it is LocationTypeListItem
    }
}
