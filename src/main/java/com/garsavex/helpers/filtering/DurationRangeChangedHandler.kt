/*
 * Forwards each duration range change to the fragment's onDurationRangeChanged, passing the item,
 * minimum and maximum unchanged.
 */
package com.garsavex.helpers.filtering

internal class DurationRangeChangedHandler(
        private val fragment: SubcategoryFilterTabFragment
) : (DurationRangeFactFilterItem, Long, Long) -> Unit {
    override fun invoke(item: DurationRangeFactFilterItem, min: Long, max: Long) {
        fragment.onDurationRangeChanged(item, min, max)
    }
}
