/*
 * Adds the given place ids to the trip day in a background coroutine, then on the main thread
 * resets the tour-tips flag and either refreshes the list or shows an error toast.
 */
package com.garsavex.activities.tripplanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal fun DayOverviewFragment.addPlaces(updatedPlaceIds: List<PlaceId>) {
    GlobalScope.launch {
        val success =
            TripPlannerDataHelper.addPlacesToToDay(
                placeList, tripDay.separator, lastSequence, language, updatedPlaceIds)
        if (isViewDestroyed) return@launch
        GlobalScope.launch(Dispatchers.Main) {
            tourTipsLoaded = false
            if (success) refreshList()
            else showGenericErrorToast()
        }
    }
}
