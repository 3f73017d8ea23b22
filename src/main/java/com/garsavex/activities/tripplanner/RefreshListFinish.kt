/*
 * Ends a list refresh by calling the fragment's finish(), either through the task wrapper or
 * directly as an extension.
 */
package com.garsavex.activities.tripplanner

internal class RefreshListFinish(val refreshList: RefreshListTask) {
    fun invoke() {
        refreshList.fragment.finish()
    }
}

internal fun TripOverviewFragment.refreshListFinish() {
    finish()
}
