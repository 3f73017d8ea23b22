/*
 * Adapts the fragment's onRefreshUserData call into a no-argument function value.
 */
package com.garsavex.activities.welcome

internal class RefreshUserDataCallback(private val fragment: WelcomeAccountFragment) : () -> Unit {
    override fun invoke() {
        fragment.onRefreshUserData()
    }
}
