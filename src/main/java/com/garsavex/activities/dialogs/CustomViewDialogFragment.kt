package com.garsavex.activities.dialogs

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.garsavex.R
import com.garsavex.extensions.android.fragment.dpToPx
import com.garsavex.helpers.lifecycleAwareLazy

/**
 * Extension of the [AlertDialogFragment] that allows a custom view to be used as the content of the dialog.
 */
open class CustomViewDialogFragment : AlertDialogFragment() {
    private val paddingTop by lifecycleAwareLazy(lifecycle) { dpToPx(MESSAGE_PADDING_TOP_PX) }
    @Suppress("CanBePrimaryConstructorProperty")
    protected var customView: View? = null
    protected var text: CharSequence = ""
    private var rootView: View? = null

    @SuppressLint("InflateParams")
    override fun buildUpon(builder: MaterialDialog.Builder): MaterialDialog.Builder {
        // If the text to be displayed in addition to the custom view is empty, disregard the root container and use the custom view
        if (text.isNotEmpty()) {
            rootView = LayoutInflater.from(context).inflate(R.layout.custom_view_dialog_container, null, false)
            val messageTextView = rootView!!.findViewById<TextView>(R.id.message)
            // Top padding is added only when there is no title, so the text does not touch the
            // dialog's top edge.
            val topPadding = if (titleText.isEmpty()) paddingTop else 0
            messageTextView.setPadding(0, topPadding, messageTextView.paddingRight, messageTextView.paddingBottom)
            messageTextView.text = text

            // Detach the customView from any parent
            val parent = customView?.parent
            // A view can have only one parent, so it must be detached before it is added to the
            // container again.
            if (parent is ViewGroup) {
                parent.removeView(customView)
            }
            customView?.let { (rootView!! as ViewGroup).addView(customView) }
        } else {
            rootView = customView
        }

        builder.apply {
            rootView?.let {customView(rootView!!, true)}
        }

        return super.buildUpon(builder)
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // If the text to be displayed above the custom view is empty, remove the padding of the view's container
        if (text.isEmpty()) {
            (rootView?.parent as View?)?.setPadding(0, 0, 0, 0)
        }
        return dialog
    }

    /**
     * Detaching lets the custom view be reused by a later dialog. A retained fragment keeps its
     * reference so the recreated dialog can show the view again.
     */
    override fun onDestroyView() {
        val parent = customView?.parent
        if (parent is ViewGroup) {
            parent.removeView(customView)
        }
        if (!retainInstance) {
            customView = null
        }
        rootView = null
        super.onDestroyView()
    }

    override fun onDismiss(dialog: DialogInterface?) {
        customView = null
        rootView = null
        super.onDismiss(dialog)
    }

    companion object {
        private const val MESSAGE_PADDING_TOP_PX = 16f

        @JvmStatic
        fun newInstance(args: Bundle, customView: View?): CustomViewDialogFragment {
            val fragment = CustomViewDialogFragment()

            // With a custom view the message moves into text and out of the arguments, so it is
            // drawn above the view instead of as dialog content.
            customView?.let {
                fragment.text = args.getString(ARG_MSG, "")
                args.remove(ARG_MSG)
            }

            fragment.arguments = args
            fragment.customView = customView
            return fragment
        }
    }
}
