/*
 * Reacts to system location-provider changes by reapplying the background location settings stored
 * in user preferences. register attaches a new receiver instance to the application context on
 * each call.
 */
package com.garsavex.location

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import com.garsavex.helpers.UserSharedPreferences

class LocationProviderChangedReceiver : BroadcastReceiver() {

    companion object {
        private const val PROVIDERS_CHANGED_ACTION = "android.location.PROVIDERS_CHANGED"

        fun register(context: Context) {
            context.applicationContext.registerReceiver(
                LocationProviderChangedReceiver(),
                IntentFilter(PROVIDERS_CHANGED_ACTION)
            )
        }
    }

    override fun onReceive(context: Context, intent: Intent?) {
        // Other actions are ignored; distance and time are read fresh on each broadcast, so stored
        // changes apply at the next provider change.
        if (intent?.action == PROVIDERS_CHANGED_ACTION) {
            val prefs = UserSharedPreferences.get()
            LocationManager.getInstance().configureBackgroundLocationUpdates(
                prefs.backgroundLocationDistance,
                prefs.backgroundLocationTime
            )
        }
    }
}
