/*
 * Shows an alert dialog and finishes the hosting activity when it is dismissed, so any way of
 * closing the dialog also ends that screen.
 */
package com.garsavex.activities.dialogs

import android.content.DialogInterface
import android.os.Bundle

class FatalErrorDialogFragment : AlertDialogFragment() {
    override fun onDismiss(dialog: DialogInterface?) {
        activity!!.finish()
    }

    companion object {
        @JvmStatic
        fun newInstance(args: Bundle): FatalErrorDialogFragment {
            val fragment = FatalErrorDialogFragment()
            fragment.arguments = args
            return fragment
        }
    }
}
