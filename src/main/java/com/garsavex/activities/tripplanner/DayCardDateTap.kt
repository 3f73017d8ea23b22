/*
 * Forwards a day card's date tap to the fragment's onDateTap.
 */
package com.garsavex.activities.tripplanner

internal fun TripOverviewFragment.dayCardDateTap() {
    onDateTap()
}
