package com.garsavex.activities.gallery

import com.garsavex.AppState
import com.garsavex.R
import com.garsavex.activities.dialogs.IDialogManager

data class DefaultCopyrightPresenter(private val author: String) : CopyrightPresenter {
    override fun showCopyright(image: GalleryImage, dialogManager: IDialogManager) {
        dialogManager.showInfo(AppState.getInstance().localizedAppContext.getString(R.string.common_copyright), author)
    }
}
