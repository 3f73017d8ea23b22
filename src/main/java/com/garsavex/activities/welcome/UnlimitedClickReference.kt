/*
 * Forwards a WelcomeGarsavexUnlimitedBanner to onUnlimitedClick on the fragment captured at
 * construction, wrapped as a one-argument function reference.
 */
package com.garsavex.activities.welcome

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class UnlimitedClickReference(fragment: WelcomeAccountFragment) :
  FunctionReference(1, fragment),
  Function1<WelcomeGarsavexUnlimitedBanner, Any?> {
  override val name: String get() = "onUnlimitedClick"

  /**
   * JVM descriptor naming WelcomeGarsavexUnlimitedBanner as the only argument; keep it in step
   * with the method.
   */
  override fun getSignature(): String = "onUnlimitedClick(Lcom/garsavex/activities/welcome/WelcomeGarsavexUnlimitedBanner;)V"

  override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(WelcomeAccountFragment::class.java)

  /**
   * Casts the stored receiver back to the fragment type it was built with, then delegates the
   * call; nothing else happens here.
   */
  override fun invoke(p1: WelcomeGarsavexUnlimitedBanner) {
    (this.receiver as WelcomeAccountFragment).onUnlimitedClick(p1)
  }
}
