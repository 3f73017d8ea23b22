/*
 * Exposes WelcomeAccountFragment.onRestorePurchasesClick as a Function1 bound to one fragment
 * instance, taking a WelcomeRestorePurchasesItem.
 */
package com.garsavex.activities.welcome

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class RestorePurchasesClickReference(fragment: WelcomeAccountFragment) :
  FunctionReference(1, fragment),
  Function1<WelcomeRestorePurchasesItem, Any?> {
  override val name: String get() = "onRestorePurchasesClick"

  /**
   * In this JVM descriptor the L...; part names the argument type and V marks a void return; it
   * must match the real method.
   */
  override fun getSignature(): String = "onRestorePurchasesClick(Lcom/garsavex/activities/welcome/WelcomeRestorePurchasesItem;)V"

  override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(WelcomeAccountFragment::class.java)

  override fun invoke(p1: WelcomeRestorePurchasesItem) {
    (this.receiver as WelcomeAccountFragment).onRestorePurchasesClick(p1)
  }
}
