/*
 * Suspend extension that passes userId to the fragment's loadUserTrips and returns its result.
 */
package com.garsavex.activities.welcome

suspend fun WelcomeAccountFragment.loadUserTripsForRepaint(userId: Long) = loadUserTrips(userId)
