/*
 * Forwards a day card's option tap, with day and index, to onDayOptionTap.
 */
package com.garsavex.activities.tripplanner

internal fun TripOverviewFragment.dayCardDayOptionTap(day: TripDay, index: Int) {
    onDayOptionTap(day, index)
}
