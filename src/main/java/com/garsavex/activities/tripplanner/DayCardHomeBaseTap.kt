/*
 * Forwards a day card's home-base tap to onHomeBaseTap.
 */
package com.garsavex.activities.tripplanner

internal fun TripOverviewFragment.dayCardHomeBaseTap(day: TripDay) {
    onHomeBaseTap(day)
}
