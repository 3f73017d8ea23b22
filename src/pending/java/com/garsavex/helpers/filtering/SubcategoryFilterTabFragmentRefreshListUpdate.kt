package com.garsavex.helpers.filtering

import android.view.View

internal class SubcategoryFilterTabFragmentRefreshListUpdate(
    private val outer: SubcategoryFilterTabFragmentRefreshList, private val items: ArrayList<Any>) {

    /**
     * The casts throw when the activity or fragment lacks those interfaces.
     */
    internal fun update() {
        (outer.fragment.activity as PlaceFilterPresenterTitleChangeListener).onTitleChanged(outer.fragment as FilterOptionsPresenter,
            outer.fragment.categoryTitle)

        outer.fragment.loadingIndicator.visibility = View.GONE
        outer.fragment.adapter.data = items
        outer.fragment.adapter.notifyDataSetChanged()
        // Set last, so options count as loaded only once the list holds the new items.
        outer.fragment.optionsLoaded = true
    }
}
