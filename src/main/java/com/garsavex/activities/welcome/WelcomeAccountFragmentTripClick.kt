/*
 * Opens a trip list from the welcome screen. It first loads the guide's preview restrictions on
 * the IO dispatcher, then starts the trip screen for the My Pins list or the trip overview for any
 * other list. Finally it starts a background trip sync for the signed-in user. The restrictions
 * are loaded before either activity starts.
 */
package com.garsavex.activities.welcome

import android.content.Context
import com.garsavex.account.UserAccountManager
import com.garsavex.activities.tripplanner.TripActivity
import com.garsavex.activities.tripplanner.TripOverviewActivity
import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.models.Language
import com.garsavex.models.PlaceList
import com.garsavex.models.TransientGuide
import com.garsavex.preview.PreviewRestrictionManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WelcomeAccountFragment.openTrip(guide: TransientGuide, item: PlaceList, applicationContext: Context, language: Language) {
    withContext(Dispatchers.IO) {
        val previewRestrictionManager = PreviewRestrictionManager.getInstance()
        // Reloads when another guide is current or the current guide's restrictions are not loaded
        // yet.
        if (!previewRestrictionManager.isCurrentGuide(guide) || !previewRestrictionManager.areGuideRestrictionsLoaded()) {
            previewRestrictionManager.loadGuideRestrictions(guide)
        }
    }
    val intent = when {
        item.isMyPinsList -> {
            // activity!! throws if the fragment is detached by the time the IO work returns.
            TripActivity.newIntent(item, fallbackTripName, guide, activity!!)
        }
        else -> {
            TripOverviewActivity.newIntent(item, fallbackTripName, guide, activity!!)
        }
    }
    startActivity(intent)

    val userManager = UserAccountManager.getInstance()
    // No sync starts when getSignedInUser returns null.
    userManager.getSignedInUser()?.apply {
        TripPlannerDataHelper.syncTripsAsync(id, false, applicationContext, language, false, guide.guideId)
    }
}
