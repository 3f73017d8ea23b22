/*
 * Exposes PoiDetailFragmentB.onImageCopyrightClick as a (GalleryImage) -> Any? function value
 * bound to one fragment instance, with reflection metadata that reports that method's owner, name
 * and signature.
 */
package com.garsavex.activities.placedetail.poi

import com.garsavex.activities.gallery.GalleryImage
import kotlin.jvm.internal.FunctionReference
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

private class PoiDetailFragmentBGalleryCopyrightRef(poiDetailFragment: PoiDetailFragmentB) :
        FunctionReference(1, poiDetailFragment),
        (GalleryImage) -> Any? {

    override fun getOwner(): KDeclarationContainer =
            Reflection.getOrCreateKotlinClass(PoiDetailFragmentB::class.java)

    override val name: String get() = "onImageCopyrightClick"

    override fun getSignature(): String = "onImageCopyrightClick(Lcom/garsavex/activities/" +
            "gallery/GalleryImage;)V"

    /**
     * Casts the bound receiver back to the fragment and forwards the image, so the result is Unit.
     */
    override fun invoke(p1: GalleryImage) {
        (receiver as PoiDetailFragmentB).onImageCopyrightClick(p1)
    }
}
