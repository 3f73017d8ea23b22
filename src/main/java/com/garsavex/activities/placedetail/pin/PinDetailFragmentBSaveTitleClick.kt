/*
 * Trims and stores the new title, saves only the NAME field, then runs the title-saved action if
 * the view still exists.
 */
package com.garsavex.activities.placedetail.pin

import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.models.PlaceListItemDataType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

internal fun PinDetailFragmentB.saveTitleClick(newTitle: String) {
  tripItem?.setDataValue(newTitle.trim(), PlaceListItemDataType.NAME)
  TripPlannerDataHelper.updatePlaceListItemData(tripItem, listOf(PlaceListItemDataType.NAME))
  if (!isViewDestroyed) {
    PinDetailFragmentBOnSaveTitleClick(this)()
  }
}
