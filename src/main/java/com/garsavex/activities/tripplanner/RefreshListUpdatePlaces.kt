/*
 * Passes the fragment's current place list to onPlaceListUpdated.
 */
package com.garsavex.activities.tripplanner

internal fun TripOverviewFragment.refreshListUpdatePlaces() {
    onPlaceListUpdated(placeList)
}
