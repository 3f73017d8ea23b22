/*
 * Runs when the duration range changes and queues a refresh of all adapter rows on the recycler
 * view, unless the fragment's view is destroyed.
 */
package com.garsavex.helpers.filtering

internal class SubcategoryFilterTabFragmentDurationRangeChanged(val fragment: SubcategoryFilterTabFragment) : Runnable {
    override fun run() {
        if (!fragment.isViewDestroyed)
            fragment.recyclerView.post(SubcategoryFilterTabFragmentDurationRangeNotify(this@SubcategoryFilterTabFragmentDurationRangeChanged))
    }
}
