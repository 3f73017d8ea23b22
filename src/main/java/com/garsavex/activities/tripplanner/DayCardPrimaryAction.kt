/*
 * Forwards a day card's primary action to onPrimaryAction.
 */
package com.garsavex.activities.tripplanner

internal fun TripOverviewFragment.dayCardPrimaryAction(day: TripDay) {
    onPrimaryAction(day)
}
