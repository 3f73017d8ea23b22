/*
 * Saves a trimmed note on the fragment's trip item, then, if the view still exists, clears
 * updatingDb, leaves the screen with a back press and refreshes the list on the main thread.
 */
package com.garsavex.activities.placedetail.pin

import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.models.PlaceListItemDataType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PinDetailFragmentBOnSaveNoteClick(private val outer: PinDetailFragmentB, private val note: String) {

    operator fun invoke() {
        outer.tripItem?.setDataValue(note.trim(), PlaceListItemDataType.NOTES)
        TripPlannerDataHelper.updatePlaceListItemData(outer.tripItem, listOf(PlaceListItemDataType.NOTES))

        // The note is already stored when the view is destroyed; only the UI steps are skipped.
        if (outer.isViewDestroyed) return

        GlobalScope.launch(Dispatchers.Main) {
            outer.updatingDb = false
            outer.activity!!.onBackPressed()
            outer.refreshList()
        }
    }
}
