/*
 * Runs the place-list item sequence update after a reorder on a background coroutine, then
 * switches to the main thread to refresh the list on success or show an error toast on failure.
 */
package com.garsavex.activities.tripplanner

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal fun DayOverviewFragment.updateSequence(placeListId: UUID, placeListToPlaceListItemId: UUID, firstAffected: Int, lastAffected: Int, increment: Boolean) {
    GlobalScope.launch {
        // An error toast is posted to the main thread when the sequence update returns false.
        if (TripPlannerDataHelper.updatePlaceListItemSequenceAfterReorder(
                placeListId,
                placeListToPlaceListItemId,
                tripDay.separator.sequence,
                firstAffected,
                lastAffected,
                increment
            )
        ) {
            GlobalScope.launch(Dispatchers.Main) {
                // The view may have been destroyed while the background update ran, so UI work is
                // skipped in that case.
                if (isViewDestroyed.not()) {
                    refreshList()
                }
            }
        } else {
            GlobalScope.launch(Dispatchers.Main) {
                if (isViewDestroyed.not()) {
                    showGenericErrorToast()
                }
            }
        }
    }
}
