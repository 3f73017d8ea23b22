/*
 * Dismisses the waiting dialog and clears the review field. It then shows the fragment's bottom
 * sheet again and a done toast, and calls refreshList last.
 */
package com.garsavex.activities.placedetail.poi

import android.widget.EditText
import com.garsavex.R
import com.garsavex.extensions.android.fragment.toast

class SendReviewSuccess(private val fragment: PoiDetailFragmentB) : Runnable {

    override fun run() {
        fragment.dismissWaitingDialog()
        fragment.addReviewView.findViewById<EditText>(R.id.review).setText("")
        fragment.pageContainer.showBottomSheet(fragment.getBottomSheet(), fragment)
        fragment.toast(R.string.common_done)
        fragment.refreshList()
    }
}
