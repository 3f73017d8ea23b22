/*
 * Wraps WelcomeAccountFragment.onEbdClick as a one-argument function object bound to one fragment,
 * so a WelcomeEbdBanner can be handed straight to it. Its name, signature and owner describe that
 * target method to Kotlin reflection.
 */
package com.garsavex.activities.welcome

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class EbdClickReference(fragment: WelcomeAccountFragment) :
  FunctionReference(1, fragment),
  Function1<WelcomeEbdBanner, Any?> {
  override val name: String get() = "onEbdClick"

  override fun getSignature(): String = "onEbdClick(Lcom/garsavex/activities/welcome/WelcomeEbdBanner;)V"

  override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(WelcomeAccountFragment::class.java)

  override fun invoke(p1: WelcomeEbdBanner) {
    (this.receiver as WelcomeAccountFragment).onEbdClick(p1)
  }
}
