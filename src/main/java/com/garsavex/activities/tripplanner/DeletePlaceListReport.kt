/*
 * Marks a place list deleted, then, if the view still exists, refreshes the lists or shows an
 * error on the main thread.
 */
package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceList
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal fun TripPlannerStartFragment.deletePlaceListAndReport(list: PlaceList) {
    val listDeleted = TripPlannerDataHelper.setDeleted(list)

    // Skips all UI work once the view is destroyed.
    if (!isViewDestroyed) {
        GlobalScope.launch(Dispatchers.Main) {
            // Update UI after deleting the place list.
            if (listDeleted) {
                loadPlaceListsAsync()
            } else {
                showGenericErrorToast()
            }
        }
    }
}
