package com.garsavex.analytics.garsavex

import com.garsavex.AppState
import com.garsavex.analytics.AbTestSource

/**
 * AbTestSource that gets its data from the garsavex server config.
 * ServerConfigAbTestSource always enabled.
 *
 * Requires a [AppState] instance. The data is only read from the ab test entries of the server config when requested.
 */
class ServerConfigAbTestSource(
        /**
         * individual ab test entries are taken from the server config of this app state
         */
        private val appState: AppState
) : AbTestSource {

    /**
     * This source ignores the flag, so it always stays enabled.
     */
    override fun setEnabled(enabled: Boolean) {
        // we will never really disable this one
    }

    override fun get(testName: String): String {
        // lazy-load the data
        return appState.serverConfig.abTestEntries.get(testName) ?: ""
    }
}
