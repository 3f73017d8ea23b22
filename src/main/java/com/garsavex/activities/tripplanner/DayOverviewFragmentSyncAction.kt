/*
 * Callable that forwards each invocation to the fragment's onSync.
 */
package com.garsavex.activities.tripplanner

class DayOverviewFragmentSyncAction(
    private val fragment: DayOverviewFragment
) : () -> Unit {
    override fun invoke() {
        fragment.onSync()
    }
}
