/*
 * Adapts the fragment's onNoteClick handler to a (PinNoteItem) -> Any? function bound to one
 * fragment instance; invoke casts the stored receiver back to PinDetailFragmentB and forwards the
 * note item.
 */
package com.garsavex.activities.placedetail.pin

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private class NoteClickReference(target: PinDetailFragmentB) : FunctionReference(1, target),
        Function1<PinNoteItem, Any?> {

    override val name: String
        get() {
            return "onNoteClick"
        }

    override fun getSignature(): String {
        // JVM descriptor: one PinNoteItem parameter, void return.
        return "onNoteClick(Lcom/garsavex/activities/placedetail/pin/PinNoteItem;)V"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(PinDetailFragmentB::class.java)
    }

    override fun invoke(p1: PinNoteItem) {
        (this.receiver as PinDetailFragmentB).onNoteClick(p1)
    }

}
