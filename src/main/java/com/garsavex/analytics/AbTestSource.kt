/*
 * Returns A/B test values by test name; can be enabled or disabled.
 */
package com.garsavex.analytics

interface AbTestSource {
    fun setEnabled(enabled: Boolean)
    operator fun get(testName: String): String
}
