package com.garsavex.activities.placedetail.poi

import android.widget.EditText
import com.garsavex.R
import com.garsavex.activities.placedetail.PlaceDetailPage
import com.garsavex.extensions.android.fragment.toast

class SendReviewSuccess(private val block: SendReviewBlock) : Runnable {

    /**
     * Clears the review text so it is not sent again, shows the bottom sheet again, then reloads
     * the list so the new review appears.
     */
    override fun run() {
        block.fragment.dismissWaitingDialog()
        block.fragment.addReviewView.findViewById<EditText>(R.id.review).setText("")
        block.fragment.pageContainer.showBottomSheet(block.fragment.bottomSheet, block.fragment as PlaceDetailPage)
        block.fragment.toast(R.string.common_done)
        block.fragment.refreshList()
    }
}
