package com.garsavex.analytics.firebase

import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.garsavex.analytics.AbTestSource
import com.garsavex.helpers.TimedLogger
import com.garsavex.helpers.TwLog
import java.util.concurrent.TimeUnit

/**
 * AB test source that gets its data from firebase.
 *
 * This can be enabled or disabled at runtime.
 */
internal class FirebaseAbTestSource(isEnabled: Boolean) : AbTestSource {
    private val config: FirebaseRemoteConfig
    /**
     * Mutable so setEnabled can affect a fetch that is still pending; it has no effect on get(),
     * which always reads the config.
     */
    private var enabled: Boolean = isEnabled

    init {
        // Initialize Firebase Configuration Engine
        config = FirebaseRemoteConfig.getInstance()
        config.setConfigSettings(FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build())

        // if firebase is disabled, don't fetch anything
        if (!enabled) {
            TwLog.i(config.javaClass, "Firebase remote config disabled, not fetching latest data.")
        } else {
            // Fetch data from cloud
            val timedLogger = TimedLogger(config.javaClass)
            // The fetch result is cached for 2 hours, which is 7200 seconds, so fetches within
            // that window reuse the cached values instead of hitting the server.
            config.fetch(TimeUnit.SECONDS.convert(2, TimeUnit.HOURS)).addOnCompleteListener { task ->
                // if firebase was disabled while we were waiting for the result, don't activate it
                if (!enabled) {
                    TwLog.i(config.javaClass, "Firebase remote config disabled, not activating fetched data.")
                    return@addOnCompleteListener
                }

                if (task.isSuccessful) {
                    timedLogger.total("Completed fetch of Firebase Remote Config!")
                    // Fetched values only become visible to get() after activation; until then
                    // getString returns the defaults or the previously activated values.
                    config.activateFetched()
                } else {
                    // The task can fail without an exception, so a placeholder exception is logged
                    // in that case.
                    timedLogger.message("Failed to fetch Firebase Remote Config!", task.getException() ?:
                            IllegalStateException("Unknown Firebase error."))
                }
            }
        }
    }

    override fun setEnabled(enabled: Boolean) {
        this.enabled = enabled
    }

    override fun get(testName: String): String {
        // Callers always get a non-null string; an unknown test name yields an empty string.
        return config.getString(testName) ?: ""
    }
}
