/*
 * Dismisses the fragment's waiting dialog, then shows its generic error toast.
 */
package com.garsavex.activities.placedetail.poi

class SendReviewFailureFirst(private val fragment: PoiDetailFragmentB) : Runnable {

    override fun run() {
        fragment.dismissWaitingDialog()
        fragment.showGenericErrorToast()
    }
}
