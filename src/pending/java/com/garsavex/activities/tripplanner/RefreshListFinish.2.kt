package com.garsavex.activities.tripplanner

/**
 * Ends the list refresh by calling finish.
 */
internal fun TripOverviewFragment.refreshListFinish() {
    finish()
}
