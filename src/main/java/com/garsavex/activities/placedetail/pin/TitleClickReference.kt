/*
 * Binds one PinDetailFragmentB's onTitleClick to a function value taking a PinTitleItem; invoke
 * casts the receiver given at construction back to the fragment and calls the handler, and the
 * overrides describe that method to reflection.
 */
package com.garsavex.activities.placedetail.pin

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private class TitleClickReference(target: PinDetailFragmentB) :
    FunctionReference(1, target), Function1<PinTitleItem, Any?> {

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(PinDetailFragmentB::class.java)

    override val name: String get() = "onTitleClick"

    override fun getSignature(): String = "onTitleClick(Lcom/garsavex/activities/placedetail/pin/PinTitleItem;)V"

    override fun invoke(p1: PinTitleItem) {
        (this.receiver as PinDetailFragmentB).onTitleClick(p1)
    }
}
