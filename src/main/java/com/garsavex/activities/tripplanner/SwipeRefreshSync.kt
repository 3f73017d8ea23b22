package com.garsavex.activities.tripplanner

/**
 * Forwards a swipe refresh to the fragment's sync.
 */
internal class SwipeRefreshSync(val fragment: TripOverviewFragment) : () -> Unit {
    /**
     * Lets a plain function-typed listener trigger the fragment's sync without capturing a lambda.
     */
    override fun invoke() {
        fragment.onSync()
    }
}
