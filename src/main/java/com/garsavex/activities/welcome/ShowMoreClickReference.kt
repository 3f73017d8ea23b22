/*
 * Turns a click on a section header into a call to the bound fragment's handler, passing the
 * SectionHeaderCardModel through unchanged.
 */
package com.garsavex.activities.welcome

import com.garsavex.activities.guide.SectionHeaderCardModel
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

// Bound reference to WelcomeAccountFragment.onShowMoreClick, handed to the adapter.
internal class ShowMoreClickReference(fragment: WelcomeAccountFragment) :
  FunctionReference(1, fragment),
  Function1<SectionHeaderCardModel, Any?> {
  override val name: String get() = "onShowMoreClick"

  /**
   * This JVM descriptor takes one SectionHeaderCardModel and returns void; renaming or retyping
   * the handler means editing this string and the name together.
   */
  override fun getSignature(): String = "onShowMoreClick(Lcom/garsavex/activities/guide/SectionHeaderCardModel;)V"

  override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(WelcomeAccountFragment::class.java)

  /**
   * The return is Unit, which satisfies the Any? result type declared by Function1.
   */
  override fun invoke(p1: SectionHeaderCardModel) {
    (this.receiver as WelcomeAccountFragment).onShowMoreClick(p1)
  }
}
