/*
 * Removes a place's mapping from the trip day. Then, on the main thread, it flags tour tips for
 * reload if a non-accommodation place was removed, and refreshes the list or shows an error.
 */
package com.garsavex.activities.tripplanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal fun DayOverviewFragment.removeItem(place: TripPlace) {
    val success = TripPlannerDataHelper.removeMappingFromDay(place.mapping, tripDay.separator)

    if (!isViewDestroyed) {
        GlobalScope.launch(Dispatchers.Main) {
            // if we removed a place, we might need to reload the tips
            place.poi?.takeIf { !it.isAccommodation }?.let {
                tourTipsLoaded = false
            }

            if (success) {
                refreshList()
            } else {
                showGenericErrorToast()
            }
        }
    }
}
