/*
 * Suspend wrapper that returns TripPlannerDataHelper's next fallback place-list name for the given
 * trips and context.
 */
package com.garsavex.activities.welcome

import android.content.Context

import com.garsavex.activities.tripplanner.TripPlannerDataHelper
import com.garsavex.models.PlaceList

class FallbackNameSuspend(private val userTrips: List<PlaceList>, private val context: Context) {
    suspend operator fun invoke() = TripPlannerDataHelper.getNextPlaceListFallbackName(userTrips, context)
}
