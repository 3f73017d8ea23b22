/*
 * Tells the fragment its place list changed, passing the fragment's current list.
 */
package com.garsavex.activities.tripplanner

internal class RefreshListPlaceListUpdate(val refreshList: RefreshListTask) {
    fun invoke() {
        refreshList.fragment.onPlaceListUpdated(refreshList.fragment.placeList)
    }

}
