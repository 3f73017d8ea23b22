/*
 * Returns true for the fragment's hidden location type section, matched by equality, and for any
 * LocationTypeListItem; returns false for everything else.
 */
package com.garsavex.helpers.filtering

internal class SubcategoryFilterTabFragmentRefreshListFilter(private val fragment: SubcategoryFilterTabFragment) : (@ParameterName("it") Any) -> Boolean {
    override fun invoke(it: Any): Boolean {
        return it == fragment.hiddenLocationTypeSection || it is LocationTypeListItem
    }
}
