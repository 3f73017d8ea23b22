/*
 * Turns the fragment's onContactClick method into a function object bound to one fragment, usable
 * as a (ContactItem) -> Any? callback, and reports that method's name, JVM signature and owning
 * class for reflection.
 */
package com.garsavex.activities.placedetail.pin

import com.garsavex.activities.placedetail.poi.ContactItem
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private class ContactClickReference(target: PinDetailFragmentB) : FunctionReference(1, target),
        Function1<ContactItem, Any?> {

    override val name: String
        get() {
            return "onContactClick"
        }

    override fun getSignature(): String {
        return "onContactClick(Lcom/garsavex/activities/placedetail/poi/ContactItem;)V"
    }

    override fun getOwner(): KDeclarationContainer {
        return Reflection.getOrCreateKotlinClass(PinDetailFragmentB::class.java)
    }

    /**
     * Forwards to the fragment passed to the constructor, which FunctionReference keeps as its
     * receiver.
     */
    override fun invoke(p1: ContactItem) {
        (this.receiver as PinDetailFragmentB).onContactClick(p1)
    }

}
