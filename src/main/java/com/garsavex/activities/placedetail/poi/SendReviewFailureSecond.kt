/*
 * Runs the same two steps as SendReviewFailureFirst: it dismisses the waiting dialog, then shows
 * the generic error toast.
 */
package com.garsavex.activities.placedetail.poi

class SendReviewFailureSecond(private val fragment: PoiDetailFragmentB) : Runnable {

    override fun run() {
        fragment.dismissWaitingDialog()
        fragment.showGenericErrorToast()
    }
}
