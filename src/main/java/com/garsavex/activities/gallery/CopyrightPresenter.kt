/*
 * One callback that shows a gallery image's rights holder, using the given dialog manager to
 * present it.
 */
package com.garsavex.activities.gallery

import com.garsavex.activities.dialogs.IDialogManager
import java.io.Serializable

/**
 * Shows who holds the rights of a gallery image; a [GalleryImage] carries it, so it is
 * [Serializable] as the image is.
 */
interface CopyrightPresenter : Serializable {
    fun showCopyright(image: GalleryImage, dialogManager: IDialogManager)
}
