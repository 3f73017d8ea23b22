package com.garsavex.activities.tripplanner

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * Renumbers the items between firstAffected and lastAffected; an error is shown if the update
 * fails.
 */
internal fun TripFragment.reorderPlaceListSequence(placeListId: UUID, placeListToPlaceListItemId: UUID, firstAffected: Int, lastAffected: Int, increment: Boolean) {
  // Update the sequence of the affected PlaceListItems after a reorder.
  val success = TripPlannerDataHelper.updatePlaceListItemSequenceAfterReorder(placeListId, placeListToPlaceListItemId, firstAffected, lastAffected, increment)

  // Start a refresh if successful, otherwise show an error.
  // The view state is checked on the main dispatcher, after the data update has finished.
  GlobalScope.launch(Dispatchers.Main) {
    // Do nothing if the view has already been destroyed.
    if (!isViewDestroyed) {
      if (success) {
        startPlaceListItemsLoading()
      } else {
        showGenericErrorToast()
      }
    }
  }
}
