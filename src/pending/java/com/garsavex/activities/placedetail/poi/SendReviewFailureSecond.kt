package com.garsavex.activities.placedetail.poi

/**
 * Same handling as the first failure path: close the dialog, then show the generic error.
 */
class SendReviewFailureSecond(private val block: SendReviewBlock) : Runnable {

    override fun run() {
        block.fragment.dismissWaitingDialog()
        block.fragment.showGenericErrorToast()
    }
}
