/*
 * Wraps onIconClick of one specific PinDetailFragmentB as a function of PlaceItemPinType, so the
 * fragment's handler can be passed as a callback value, with reflective metadata (owner class,
 * name, JVM signature) matching that method.
 */
package com.garsavex.activities.placedetail.pin

import com.garsavex.models.PlaceItemPinType
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private class IconClickReference(target: PinDetailFragmentB) :
    FunctionReference(1, target), Function1<PlaceItemPinType, Any?> {

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(PinDetailFragmentB::class.java)

    override val name: String get() = "onIconClick"

    override fun getSignature(): String = "onIconClick(Lcom/garsavex/models/PlaceItemPinType;)V"

    override fun invoke(p1: PlaceItemPinType) {
        (this.receiver as PinDetailFragmentB).onIconClick(p1)
    }
}
