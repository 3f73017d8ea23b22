package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceListItemType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Update the home base place for the given day
 *
 * Once the home base got updated, refresh the views; otherwise show a generic error toast.
 */
fun TripOverviewFragment.applyHomeBaseUpdate(day: TripDay, newHomeBase: PlaceId?) {
    val success = TripPlannerDataHelper.updateHomeBase(
        placeList,
        day.separator,
        day.homeBase,
        newHomeBase,
        guide
    )

    // The update runs off the main thread, so the view may be gone by the time it returns;
    // refreshing a destroyed view is skipped.
    if (isViewDestroyed) {
        return
    }

    GlobalScope.launch(Dispatchers.Main) {
        if (success) {
            refreshList()
            // Offer booking when a garsavex location was selected
            if (newHomeBase?.type == PlaceListItemType.GARSAVEX_LOCATION) {
                showBookingDialogIfAvailable(newHomeBase.locationId)
            }
        } else {
            showGenericErrorToast()
        }
    }
}
