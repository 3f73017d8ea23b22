/*
 * Suspend wrapper that hands the user to the fragment's formatDeviceList and returns its result.
 */
package com.garsavex.activities.welcome

import com.garsavex.account.User

class DevicesSuspend(private val fragment: WelcomeAccountFragment, private val user: User) {
    suspend operator fun invoke() = fragment.formatDeviceList(user)
}
