/*
 * Suspend extension that returns the fragment's loadPackageNotifications result, with no
 * arguments.
 */
package com.garsavex.activities.welcome

suspend fun WelcomeAccountFragment.loadPackageNotificationsForRepaint() = loadPackageNotifications()
