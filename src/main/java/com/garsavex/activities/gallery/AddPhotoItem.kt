/*
 * Models the gallery's add-photo tile, optionally with a background image shown behind it.
 */
package com.garsavex.activities.gallery

data class AddPhotoItem(override val name: String = "", val backgroundImage: GalleryImage? = null) : GalleryItem
