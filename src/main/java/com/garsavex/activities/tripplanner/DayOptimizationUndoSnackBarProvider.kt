/*
 * Builds an indefinite snackbar saying the day was optimized. Its undo action reverts the
 * optimization only when a network connection is available, and otherwise updates the snackbar.
 */
package com.garsavex.activities.tripplanner

import com.google.android.material.snackbar.BaseTransientBottomBar
import com.google.android.material.snackbar.Snackbar
import com.garsavex.R
import com.garsavex.extensions.android.fragment.color
import com.garsavex.helpers.UserSharedPreferences

internal class DayOptimizationUndoSnackBarProvider(private val fragment: DayOverviewFragment)
    : () -> Snackbar {

    override fun invoke(): Snackbar {
        val snackbar = Snackbar.make(
            fragment.view!!, R.string.trip_planner_day_optimized_message, Snackbar.LENGTH_INDEFINITE)
        snackbar.setAction(R.string.common_undo) {
            if (fragment.isInternetConnectionAvailable(
                fragment.getString(R.string.common_network_error))) fragment.undoDayOptimization()
            else fragment.updateUndoOptimizationSnackBar()
        }
        snackbar.setActionTextColor(fragment.color(R.color.garsavex_sunflower_yellow))
        snackbar.addCallback(object : BaseTransientBottomBar.BaseCallback<Snackbar>() {
            override fun onDismissed(snackbar: Snackbar?, event: Int) {
                // Only a swipe resets this day's stored last-optimized value to 0; other dismiss
                // events leave it unchanged.
                if (event == BaseTransientBottomBar.BaseCallback.DISMISS_EVENT_SWIPE)
                    UserSharedPreferences.get().setLastOptimizedDay(
                        fragment.tripDay.separator.placeListToPlaceListItemId, 0L)
                // Runs on every dismiss event, not only swipes.
                fragment.fabMenu.unShift()
            }
        })
        return snackbar
    }
}
