/*
 * Extends DialogFragment with listener lookup and an optional fixed width, and implements
 * DialogInterface so that cancel is forwarded to the shown dialog. On cancel and dismiss it first
 * runs the base handling. It then calls a listener set directly, or else asks
 * DialogFragmentCallbacks for one by the fragment's tag. The callbacks come from the first of the
 * target fragment, parent fragment or activity that implements that interface. The setters return
 * this so calls can be chained after construction.
 */
package com.garsavex.activities.dialogs

import android.content.DialogInterface
import android.view.WindowManager
import androidx.fragment.app.DialogFragment

/**
 * Base of the app's dialog fragments. Listeners set here are kept in memory only; without them the
 * dialog asks its host ([DialogFragmentCallbacks]) by its tag, unless it was shown under
 * [IDialogManager.TAG_NO_CALLBACK].
 */
abstract class AbstractDialogFragment : DialogFragment(), DialogInterface {
    private var dialogManager: IDialogManager? = null
    private var onDismissListener: DialogInterface.OnDismissListener? = null
    private var onCancelListener: DialogInterface.OnCancelListener? = null

    /**
     * The width applied to the dialog window when it starts; WRAP_CONTENT leaves the dialog's own
     * width.
     */
    protected open val desiredWidth: Int
        get() = WindowManager.LayoutParams.WRAP_CONTENT

    protected val callbacks: DialogFragmentCallbacks?
        get() {
            // Without a tag, or with the no-callback tag, no host is asked, so the host's listener
            // getters only ever receive a real tag.
            if (tag == null || tag == IDialogManager.TAG_NO_CALLBACK) {
                return null
            }
            // The nearest host wins: the target fragment comes before the parent fragment, and
            // that comes before the activity.
            return targetFragment as? DialogFragmentCallbacks
                    ?: parentFragment as? DialogFragmentCallbacks
                    ?: activity as? DialogFragmentCallbacks
        }

    fun setDialogManager(dialogManager: IDialogManager): AbstractDialogFragment {
        this.dialogManager = dialogManager
        return this
    }

    fun setOnDismissListener(listener: DialogInterface.OnDismissListener?): AbstractDialogFragment {
        // Retaining the instance keeps this in-memory listener across configuration changes, since
        // a listener can't go into saved state.
        retainInstance = true
        onDismissListener = listener
        return this
    }

    fun setOnCancelListener(listener: DialogInterface.OnCancelListener?): AbstractDialogFragment {
        retainInstance = true
        onCancelListener = listener
        return this
    }

    override fun cancel() {
        dialog?.cancel()
    }

    override fun onStart() {
        super.onStart()
        val width = desiredWidth
        // Only a width other than WRAP_CONTENT is applied, and the height always stays
        // WRAP_CONTENT.
        if (width != WindowManager.LayoutParams.WRAP_CONTENT) {
            dialog?.window?.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT)
        }
    }

    override fun onCancel(dialog: DialogInterface) {
        super.onCancel(dialog)
        (onCancelListener ?: callbacks?.getOnCancelListener(tag!!))?.onCancel(dialog)
    }

    override fun onDismiss(dialog: DialogInterface?) {
        super.onDismiss(dialog)
        (onDismissListener ?: callbacks?.getOnDismissListener(tag!!))?.onDismiss(dialog)
    }
}
