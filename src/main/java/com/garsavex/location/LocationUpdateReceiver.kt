/*
 * Receives Play services location broadcasts and forwards the last location to LocationManager.
 * PENDING_INTENT targets this receiver, so location requests made with it are delivered here, and
 * onReceive filters by the same action string.
 */
package com.garsavex.location

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.google.android.gms.location.LocationResult
import com.garsavex.AppState
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences

class LocationUpdateReceiver : BroadcastReceiver() {

    companion object {
        /**
         * Must match the action set on PENDING_INTENT, since onReceive drops any intent with
         * another action.
         */
        private const val ACTION_TW_LOCATION_UPDATE = "com.garsavex.location.ACTION_TW_LOCATION_UPDATE"

        /**
         * Built once on first use and requires AppState's context to be ready by then (a host may
         * create the receiver before the application runs); request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for the same
         * action.
         */
        val PENDING_INTENT: PendingIntent by lazy {
            val ctx = AppState.getInstance().localizedAppContext
            PendingIntent.getBroadcast(
                ctx, 0, Intent(
                    AppState.getInstance().localizedAppContext,
                    LocationUpdateReceiver::class.java
                ).apply {
                    action = ACTION_TW_LOCATION_UPDATE
                },
                PendingIntent.FLAG_UPDATE_CURRENT
            )!!
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == ACTION_TW_LOCATION_UPDATE) {
            // A result with no last location ends handling silently; only an exception during
            // extraction is logged.
            val loc = try {
                LocationResult.extractResult(intent)?.lastLocation ?: return
            } catch (ex: Exception) {
                val msg = "Exception while attempting to retrieve Location object from broadcast intent: $ex"
                // On an extraction failure, the stored background update log is cleared before the
                // error is logged, and no location is forwarded.
                UserSharedPreferences.get().clearBackgroundLocationUpdateLog()
                TwLog.e(javaClass, msg, ex)
                return
            }

            TwLog.i(
                javaClass,
                "Received a location broadcast with location: " +
                        "lat=${loc.latitude}, lon=${loc.longitude}, acc=${loc.accuracy} "
            )

            // Only the batch's last location reaches LocationManager; earlier locations in the
            // same result are not forwarded.
            LocationManager.getInstance().onLocationChanged(loc)
        }
    }
}
