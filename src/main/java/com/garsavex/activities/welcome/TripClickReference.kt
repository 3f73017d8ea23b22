/*
 * Binds WelcomeAccountFragment.onTripClick to one fragment as a Function1 over PlaceList, so a
 * tapped trip reaches that fragment's handler. Its name, signature and owner identify the target
 * method.
 */
package com.garsavex.activities.welcome

import com.garsavex.models.PlaceList
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class TripClickReference(fragment: WelcomeAccountFragment) :
  FunctionReference(1, fragment),
  Function1<PlaceList, Any?> {
  override val name: String get() = "onTripClick"

  override fun getSignature(): String = "onTripClick(Lcom/garsavex/models/PlaceList;)V"

  override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(WelcomeAccountFragment::class.java)

  override fun invoke(p1: PlaceList) {
    (this.receiver as WelcomeAccountFragment).onTripClick(p1)
  }
}
