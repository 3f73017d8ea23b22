/*
 * Models the two kinds of image a list row can show: one drawn from an Android resource id,
 * optionally tinted, and one loaded from a path string. Both kinds carry a selection flag and a
 * scale type. Equality and hashing use only the resource id or the path, so two items that differ
 * only in tint, selection or scale type compare equal.
 */
package com.garsavex.helpers

import android.widget.ImageView

sealed class ImageItem{
    open val selected:Boolean = false
    open val scaleType : ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP
    
    /**
     * A resource item defaults to CENTER_INSIDE, while the base class and path items default to
     * CENTER_CROP.
     */
    class ResourceImageItem(val resId:Int,
                            val tint:Int? = null,
                            override val selected:Boolean =false,
                            override val scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_INSIDE): ImageItem(){

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as ResourceImageItem

            // Only resId decides equality, which matches hashCode returning resId itself.
            if (resId != other.resId) return false

            return true
        }
        override fun hashCode(): Int {
            return resId
        }

    }
    class PathImageItem(val path:String,
                        override val selected: Boolean =false,
                        override val scaleType: ImageView.ScaleType = ImageView.ScaleType.CENTER_CROP):ImageItem(){
        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (javaClass != other?.javaClass) return false

            other as PathImageItem

            // Only path decides equality, which matches hashCode using path.hashCode().
            if (path != other.path) return false

            return true
        }
        override fun hashCode(): Int {
            return path.hashCode()
        }
    }
}
