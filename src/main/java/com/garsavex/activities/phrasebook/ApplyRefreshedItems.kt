/*
 * Swaps the adapter's items and redraws the list, but only while the activity is still alive.
 */
package com.garsavex.activities.phrasebook

internal fun PhraseSearchActivity.applyRefreshedItems(items: ArrayList<VisitableWrapperViewModel>, firstLoad: Boolean) {
    if (!supportFragmentManager.isDestroyed && !isFinishing) {
        adapter.setData(items)
        adapter.notifyDataSetChanged()
        // Only the first load rebuilds the options menu and loads the upsell guides.
        if (firstLoad) {
            activity.invalidateOptionsMenu()
            loadContainerUpsellGuidesAsync()
        }
    }
}
