package com.garsavex.activities.tripplanner

import com.garsavex.models.PlaceListItem
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The removal runs on the calling thread before any UI work.
 */
internal fun TripFragment.removePlaceListItem(item: PlaceListItem) {
  // Attempt to remove the PlaceListItem from the PlaceList.
  val success = TripPlannerDataHelper.removeItemFromPlaceList(item, mPlaceList, language)

  // Bail if the view has already been destroyed.
  if (isViewDestroyed) {
    return
  }

  // On success the list is reloaded from storage; on failure only a toast is shown.
  GlobalScope.launch(Dispatchers.Main) {
    if (success) {
      // Reload the PlaceListItems.
      startPlaceListItemsLoading()
    } else {
      showGenericErrorToast()
    }
  }
}
