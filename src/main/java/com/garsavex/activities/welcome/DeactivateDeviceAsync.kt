/*
 * Deactivates a device for the signed-in user on the IO dispatcher while a waiting dialog shows,
 * and reloads the device list only on success. It then dismisses the dialog and repaints or
 * reports an error, but only while the fragment is still attached and its view alive.
 */
package com.garsavex.activities.welcome

import com.garsavex.account.UserAccountManager
import com.garsavex.account.UserDevice
import com.garsavex.models.Language
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun WelcomeAccountFragment.deactivateDeviceAsync(device: UserDevice, language: Language) {
  showWaitingDialog()
  val userAccountManager = UserAccountManager.getInstance()
  val deactivateDeviceResponse = withContext(Dispatchers.IO) {
    userAccountManager.deactivateDevice(
      userAccountManager.getSignedInUserId(),
      null,
      device,
      language)
  }
  // After a successful deactivation the cached device list is reloaded before repainting.
  if (deactivateDeviceResponse != null && deactivateDeviceResponse.isApiStatusOK) {
    withContext(Dispatchers.IO) {
      userAccountManager.refreshDeviceList(language)
    }
  }
  if (!isViewDestroyed && isAdded) {
    dismissWaitingDialog()
    if (deactivateDeviceResponse != null && deactivateDeviceResponse.isApiStatusOK) {
      repaint()
    } else if (deactivateDeviceResponse?.userMessage.isNullOrBlank()) {
      showGenericErrorToast()
    } else {
      // A null response has a null message, so it already took the toast branch above. Here the
      // response is non-null and its message is non-blank, so the !! holds.
      dialogManager.showError(deactivateDeviceResponse!!.userMessage)
    }
  }
}
