/*
 * Private extension that only calls finish on the fragment.
 */
package com.garsavex.activities.tripplanner

private fun DayOverviewFragment.finishAfterRefresh() {
    finish()
}
