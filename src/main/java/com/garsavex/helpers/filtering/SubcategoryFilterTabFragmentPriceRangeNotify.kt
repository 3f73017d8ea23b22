/*
 * Redraws every adapter row; the price range change handler posts it to the recycler view.
 */
package com.garsavex.helpers.filtering

internal class SubcategoryFilterTabFragmentPriceRangeNotify(private val outer: SubcategoryFilterTabFragmentPriceRangeChanged) : Runnable {
    override fun run() {
        outer.fragment.adapter.notifyDataSetChanged()
    }
}
