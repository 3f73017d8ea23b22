/*
 * Shows a progress bar in a MaterialDialog built by the base class, choosing a spinner or
 * horizontal layout from the max value passed in the arguments. newInstance moves the message into
 * the dialog text and keeps the rest of the bundle as arguments. onCreateDialog reads max and
 * cancelable from those arguments before the builder runs. Progress, max and gravity can be
 * changed later and are pushed to the live bar or window until the view is destroyed or the dialog
 * dismissed.
 */
package com.garsavex.activities.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.ProgressBar

import com.afollestad.materialdialogs.MaterialDialog
import com.garsavex.R

/**
 * Dialog fragment that shows a progress bar inside a [com.afollestad.materialdialogs.MaterialDialog].
 */
class ProgressDialogFragment : CustomViewDialogFragment() {

    private var maxProgress = 0
    private var cancelableArg = false
    private var progressBar: ProgressBar? = null
    /**
     * Window gravity is reapplied at dialog creation and again in onViewCreated, so a value set
     * before the dialog exists still takes effect.
     */
    var windowGravity = Gravity.CENTER
        set(windowGravity) {
            field = windowGravity
            dialog?.window?.setGravity(windowGravity)
        }

    /**
     * When no bar exists yet, the value is only stored in the field.
     */
    var progress: Int = 0
        set(progress) {
            progressBar?.progress = progress
            field = progress
        }

    // A max progress of -1 means the progress bar is indeterminate
    override val desiredWidth: Int
        get() = when (maxProgress) {
            -1 -> resources.getDimensionPixelSize(R.dimen.width_progress_dialog_indeterminate)
            else -> super.desiredWidth
        }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Missing arguments fall back to -1 (indeterminate) and not cancelable.
        maxProgress = arguments?.getInt(ARG_MAX_PROGRESS, -1) ?: -1
        cancelableArg = arguments?.getBoolean(ARG_CANCELABLE, false) ?: false

        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.window?.setGravity(windowGravity)
        return dialog
    }

    @SuppressLint("InflateParams")
    override fun buildUpon(builder: MaterialDialog.Builder): MaterialDialog.Builder {
        // The inflated root must itself be a ProgressBar, or the cast throws.
        progressBar = (when (maxProgress) {
            -1 ->
                activity!!.layoutInflater.inflate(R.layout.dialog_progress_indeterminate, null)
            else ->
                activity!!.layoutInflater.inflate(R.layout.dialog_progress_horizontal, null)
        } as ProgressBar).also { progressBar ->
            customView = progressBar
        }

        // The same flag controls back-press cancel, touch-outside cancel and the fragment's own
        // cancelable state, so they cannot disagree.
        builder.cancelable(cancelableArg)
        builder.canceledOnTouchOutside(cancelableArg)
        progressBar!!.max = maxProgress
        isCancelable = cancelableArg

        return super.buildUpon(builder)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        dialog?.window?.setGravity(windowGravity)
    }

    override fun onDestroyView() {
        // Clearing the reference makes later progress and setMax calls change only the stored
        // fields.
        progressBar = null
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        progressBar = null
        super.onDismiss(dialog)
    }

    fun setMax(max: Int) {
        maxProgress = max
        progressBar?.max = maxProgress
    }

    companion object {

        const val ARG_MAX_PROGRESS = "max_progress"
        const val ARG_CANCELABLE = "is_cancelable"

        @JvmStatic
        fun newInstance(args: Bundle): ProgressDialogFragment {
            return ProgressDialogFragment().apply {
                // A missing message becomes empty text; removing the key leaves only max and
                // cancelable in the arguments.
                val message = args.getString("message", "")
                text = message
                args.remove("message")
                arguments = args
            }
        }
    }
}
