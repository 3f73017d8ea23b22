/*
 * Shows the loaded filter items: reports the category title to the host activity, hides the
 * loading indicator, replaces the adapter's items and marks the options as loaded. The activity
 * must implement the title listener and the fragment must be a FilterOptionsPresenter, or the
 * casts throw.
 */
package com.garsavex.helpers.filtering

import android.view.View

internal class SubcategoryFilterTabFragmentRefreshListUpdate(
    private val fragment: SubcategoryFilterTabFragment, private val items: ArrayList<Any>) {

    internal fun update() {
        (fragment.activity as PlaceFilterPresenterTitleChangeListener).onTitleChanged(fragment as FilterOptionsPresenter,
            fragment.categoryTitle)

        fragment.loadingIndicator.visibility = View.GONE
        fragment.adapter.items.clear()
        fragment.adapter.items.addAll(items)
        fragment.adapter.notifyDataSetChanged()
        fragment.optionsLoaded = true
    }
}
