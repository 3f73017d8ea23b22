/*
 * Packs WelcomeAccountFragment.onPhrasebookClick into a function object of arity one whose bound
 * receiver is the given fragment. Callers invoke it with a WelcomePhrasebookUnlimitedBanner.
 */
package com.garsavex.activities.welcome

import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class PhrasebookClickReference(fragment: WelcomeAccountFragment) :
  FunctionReference(1, fragment),
  Function1<WelcomePhrasebookUnlimitedBanner, Any?> {
  override val name: String get() = "onPhrasebookClick"

  override fun getSignature(): String = "onPhrasebookClick(Lcom/garsavex/activities/welcome/WelcomePhrasebookUnlimitedBanner;)V"

  override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(WelcomeAccountFragment::class.java)

  /**
   * The receiver is always the fragment passed to the constructor, so this cast cannot fail.
   */
  override fun invoke(p1: WelcomePhrasebookUnlimitedBanner) {
    (this.receiver as WelcomeAccountFragment).onPhrasebookClick(p1)
  }
}
