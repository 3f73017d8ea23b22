package com.garsavex.analytics

/**
 * Fixed-map A/B test source: setEnabled is ignored, and unknown tests return an empty string.
 */
class MapAbTestSource(private val map: Map<String, String> = emptyMap()) : AbTestSource {
    override fun setEnabled(enabled: Boolean) {}

    override operator fun get(testName: String): String {
        val value = map[testName]
        return value ?: ""
    }
}
