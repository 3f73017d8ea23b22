/*
 * Refreshes user and device data on the IO dispatcher through refreshUserAndDevices, then repaints
 * back on the caller's context once that finishes.
 */
package com.garsavex.activities.welcome

import com.garsavex.account.UserAccountManager
import com.garsavex.models.Language
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WelcomeAccountFragment.refreshUserData(language: Language) {
    val userManager = UserAccountManager.getInstance()
    withContext(Dispatchers.IO) {
        refreshUserAndDevices(userManager, language)
    }

    repaint()
}
