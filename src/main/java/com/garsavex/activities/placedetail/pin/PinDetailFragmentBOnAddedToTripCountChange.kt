/*
 * Fetches the added-to-trip count off the main thread for this item, guide and signed-in user,
 * then rebuilds the options menu only while the view exists and is user-visible.
 */
package com.garsavex.activities.placedetail.pin

import com.garsavex.account.UserAccountManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun PinDetailFragmentB.addedToTripCountChangeTask() {
	addedToTripCount = withContext(Dispatchers.IO) {
		getAddedToTripCount(tripItemId!!, guide.guideId, UserAccountManager.getInstance().getSignedInUserId())
	}

	if (!isViewDestroyed && userVisibleHint) {
		activity!!.invalidateOptionsMenu()
	}
}
