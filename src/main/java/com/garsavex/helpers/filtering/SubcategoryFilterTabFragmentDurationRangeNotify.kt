/*
 * Redraws every adapter row; the duration range change handler posts it to the recycler view.
 */
package com.garsavex.helpers.filtering

internal class SubcategoryFilterTabFragmentDurationRangeNotify(private val outer: SubcategoryFilterTabFragmentDurationRangeChanged) : Runnable {
    override fun run() {
        outer.fragment.adapter.notifyDataSetChanged()
    }
}
