/*
 * Forwards a no-argument tap callback to the fragment's onDateTap.
 */
package com.garsavex.activities.tripplanner

private class DayCardDateTapHandler(private val fragment: DayOverviewFragment) : () -> Unit {
    override fun invoke() = fragment.onDateTap()
}
