package com.garsavex.activities.tripplanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

private fun DayOverviewFragment.updateHomeBase(placeId: PlaceId?) {
    // The data update runs on a background dispatcher; only the adapter refresh is sent to the
    // main thread.
    GlobalScope.launch {
        val refreshAdapter = TripPlannerDataHelper.updateHomeBase(
            placeList = placeList,
            placeListSeparator = tripDay.separator,
            oldHomeBase = tripDay.homeBase,
            newHomeBase = placeId,
            guide = guide
        )

        // The view state is checked off the main thread before posting the refresh.
        if (isViewDestroyed.not()) {
            GlobalScope.launch(Dispatchers.Main) {
                updateHomeBaseRefresh(refreshAdapter = refreshAdapter)
            }
        }
    }
}
