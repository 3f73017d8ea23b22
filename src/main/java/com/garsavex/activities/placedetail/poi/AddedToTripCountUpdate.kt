/*
 * Reloads the fragment's added-to-trip count for the signed-in user on the IO dispatcher.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.account.UserAccountManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PoiDetailFragmentB.updateAddedToTripCount() {
    addedToTripCount = withContext(Dispatchers.IO) {
        getAddedToTripCount(locationId, guide.guideId, UserAccountManager.getInstance().signedInUserId)
    }

    // The fetch can outlast the view, so the menu is refreshed only if the view still exists and
    // is visible.
    if (!isViewDestroyed && userVisibleHint) {
        activity!!.invalidateOptionsMenu()
    }
}
