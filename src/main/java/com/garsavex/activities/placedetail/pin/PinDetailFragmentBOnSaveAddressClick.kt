/*
 * Saves a trimmed address on the fragment's trip item, then, if the view still exists, clears
 * updatingDb, leaves the screen with a back press and refreshes the list on the main thread.
 */
package com.garsavex.activities.placedetail.pin

import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.models.PlaceListItemDataType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PinDetailFragmentBOnSaveAddressClick(private val outer: PinDetailFragmentB, private val address: String) {

    operator fun invoke() {
        // Trimming drops leading and trailing spaces, so " a " is stored as "a".
        outer.tripItem?.setDataValue(address.trim(), PlaceListItemDataType.ADDRESS)
        TripPlannerDataHelper.updatePlaceListItemData(outer.tripItem, listOf(PlaceListItemDataType.ADDRESS))

        if (outer.isViewDestroyed) return

        GlobalScope.launch(Dispatchers.Main) {
            outer.updatingDb = false
            outer.activity!!.onBackPressed()
            outer.refreshList()
        }
    }
}
