/*
 * Wraps WelcomeAccountFragment.onUserDeviceClick as a Function1 bound to one fragment, so
 * selecting a UserDevice calls that fragment's handler with the device. Its name, signature and
 * owner describe the target method to reflection.
 */
package com.garsavex.activities.welcome

import com.garsavex.account.UserDevice
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class UserDeviceClickReference(fragment: WelcomeAccountFragment) :
  FunctionReference(1, fragment),
  Function1<UserDevice, Any?> {
  override val name: String get() = "onUserDeviceClick"

  override fun getSignature(): String = "onUserDeviceClick(Lcom/garsavex/account/UserDevice;)V"

  override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(WelcomeAccountFragment::class.java)

  override fun invoke(p1: UserDevice) {
    (this.receiver as WelcomeAccountFragment).onUserDeviceClick(p1)
  }
}
