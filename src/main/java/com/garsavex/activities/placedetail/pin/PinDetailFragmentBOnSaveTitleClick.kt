/*
 * On the main thread, clears updatingDb, leaves the screen with a back press and refreshes the
 * list; no data is written here.
 */
package com.garsavex.activities.placedetail.pin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class PinDetailFragmentBOnSaveTitleClick(private val outer: PinDetailFragmentB) {

    operator fun invoke() {
        GlobalScope.launch(Dispatchers.Main) {
            outer.updatingDb = false
            outer.activity!!.onBackPressed()
            outer.refreshList()
        }
    }
}
