/*
 * Binds one PinDetailFragmentB to its onGoogleMapsLinkClick method as a one-argument function
 * taking a GoogleMapsLinkItem, so the handler can be passed as a callback value, while the owner,
 * name and signature overrides describe the target method to Kotlin reflection.
 */
package com.garsavex.activities.placedetail.pin

import com.garsavex.activities.placedetail.poi.GoogleMapsLinkItem
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private class GoogleMapsLinkClickReference(target: PinDetailFragmentB) :
    FunctionReference(1, target), Function1<GoogleMapsLinkItem, Any?> {

    override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(PinDetailFragmentB::class.java)

    override val name: String get() = "onGoogleMapsLinkClick"

    override fun getSignature(): String =
        "onGoogleMapsLinkClick(Lcom/garsavex/activities/placedetail/poi/GoogleMapsLinkItem;)V"

    /**
     * The receiver is the fragment given to the constructor, held by FunctionReference.
     */
    override fun invoke(p1: GoogleMapsLinkItem) {
        (this.receiver as PinDetailFragmentB).onGoogleMapsLinkClick(p1)
    }
}
