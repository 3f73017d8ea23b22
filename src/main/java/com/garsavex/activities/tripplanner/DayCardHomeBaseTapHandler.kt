/*
 * Forwards a tapped trip day to the fragment's home base handler.
 */
package com.garsavex.activities.tripplanner

private class DayCardHomeBaseTapHandler(private val fragment: DayOverviewFragment)
    : (TripDay) -> Unit {

    override fun invoke(day: TripDay) = fragment.onHomeBaseTap(day)
}
