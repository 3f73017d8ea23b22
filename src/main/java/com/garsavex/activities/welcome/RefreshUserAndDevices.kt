/*
 * Refreshes user data and then the device list, both in one language; the function returns the
 * device-list refresh's result.
 */
package com.garsavex.activities.welcome

import com.garsavex.account.UserAccountManager
import com.garsavex.models.Language

suspend fun refreshUserAndDevices(userAccountManager: UserAccountManager, language: Language) = run {
    userAccountManager.refreshUserData(language)
    userAccountManager.refreshDeviceList(language)
}
