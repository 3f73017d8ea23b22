/*
 * Saves a chosen pin type on the fragment's trip item, then, if the view still exists, clears the
 * updatingDb flag and refreshes the list on the main thread.
 */
package com.garsavex.activities.placedetail.pin

import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.models.PlaceItemPinType
import com.garsavex.models.PlaceListItemDataType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PinDetailFragmentBOnIconClick(private val outer: PinDetailFragmentB, private val type: PlaceItemPinType) {

    operator fun invoke() {
        // The id is stored as text, so id 3 becomes "3"; with a null tripItem nothing is set, yet
        // the update call below still runs.
        outer.tripItem?.setDataValue(type.id.toString(), PlaceListItemDataType.PIN_TYPE_ID)
        TripPlannerDataHelper.updatePlaceListItemData(outer.tripItem, listOf(PlaceListItemDataType.PIN_TYPE_ID))

        if (outer.isViewDestroyed) return

        GlobalScope.launch(Dispatchers.Main) {
            outer.updatingDb = false
            outer.refreshList()
        }
    }
}
