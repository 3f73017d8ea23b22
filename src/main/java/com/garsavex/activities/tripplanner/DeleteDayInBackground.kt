/*
 * Removes a day's separator and item mappings in the background, inserts a new day when the next
 * free sequence is 1, then refreshes or shows an error on the main thread.
 */
package com.garsavex.activities.tripplanner

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal fun TripOverviewFragment.deleteDayInBackground(day: TripDay) {
    GlobalScope.launch {
        val itemIdsToDelete = day.items.map { it.mapping }.toMutableList()
        // The separator goes first in the id list handed to removeDay.
        itemIdsToDelete.add(0, day.separator)
        var success = TripPlannerDataHelper.removeDay(itemIdsToDelete)
        val nextSeq = TripPlannerDataHelper.getNextAvailableSequence(placeList)
        if (nextSeq == 1) {
            // first entry, insert a new day
            success = success && TripPlannerDataHelper.addDayToPlaceList(placeList)
        }

        // Data changes stand even when the destroyed view skips this UI update.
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
