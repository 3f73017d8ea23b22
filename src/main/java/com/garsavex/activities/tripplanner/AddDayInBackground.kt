/*
 * Adds a day to the fragment's place list on a background coroutine, then switches to the main
 * dispatcher to refresh the list on success or show a generic error toast on failure.
 */
package com.garsavex.activities.tripplanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal fun TripOverviewFragment.addDayInBackground() {
    GlobalScope.launch {
        val success = TripPlannerDataHelper.addDayToPlaceList(placeList)
        // Skips the UI step once the view is destroyed, though the added day stays saved.
        if (!isViewDestroyed) {
            GlobalScope.launch(Dispatchers.Main) {
                if (success) {
                    refreshList()
                } else {
                    showGenericErrorToast()
                }
            }
        }
    }
}
