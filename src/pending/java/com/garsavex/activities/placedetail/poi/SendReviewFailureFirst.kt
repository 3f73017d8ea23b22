package com.garsavex.activities.placedetail.poi

/**
 * Closes the waiting dialog before the error toast, so the user is not left blocked.
 */
class SendReviewFailureFirst(private val block: SendReviewBlock) : Runnable {

    override fun run() {
        block.fragment.dismissWaitingDialog()
        block.fragment.showGenericErrorToast()
    }
}
