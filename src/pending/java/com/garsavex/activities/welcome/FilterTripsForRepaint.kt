package com.garsavex.activities.welcome

/**
 * Forwards both lists unchanged to filterTrips and returns its result.
 */
suspend fun WelcomeAccountFragment.filterTripsForRepaint(
    userTrips: List<Trip>,
    lastOpenedTripIds: List<Long>
) = filterTrips(userTrips, lastOpenedTripIds)
