/*
 * Suspend extension that passes both lists unchanged to the fragment's filterTrips.
 */
package com.garsavex.activities.welcome

import com.garsavex.models.PlaceList
import java.util.UUID

suspend fun WelcomeAccountFragment.filterTripsForRepaint(
    userTrips: List<PlaceList>,
    lastOpenedTripIds: List<UUID>
) = filterTrips(userTrips, lastOpenedTripIds)
