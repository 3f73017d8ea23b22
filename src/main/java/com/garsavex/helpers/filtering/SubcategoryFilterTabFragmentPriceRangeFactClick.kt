/*
 * Price range callback that passes the item and the chosen minimum and maximum values, unchanged,
 * to the fragment's onPriceRangeChanged.
 */
package com.garsavex.helpers.filtering

internal class SubcategoryFilterTabFragmentPriceRangeFactClick(private val fragment: SubcategoryFilterTabFragment)
    : (@ParameterName("item") PriceRangeFactFilterItem,@ParameterName("minValue") Long,@ParameterName("maxValue") Long) -> Unit {
    override fun invoke(item: PriceRangeFactFilterItem, minValue: Long, maxValue: Long) {
        fragment.onPriceRangeChanged(item, minValue, maxValue)
    }
}
