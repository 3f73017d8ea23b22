/*
 * Builds a MaterialDialog from the argument Bundle, where each text entry may be a literal String
 * or a positive string resource id. onCreateDialog adds only the buttons whose labels resolve to
 * non-empty text, then the title and message. It calls the buildUpon hook so subclasses can extend
 * the builder, shows the dialog and applies the stored soft-input mode. Each button press comes
 * back through onClick, which converts the DialogAction to a DialogInterface button constant
 * before calling a listener.
 */
package com.garsavex.activities.dialogs

import android.app.Dialog
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import androidx.core.content.ContextCompat
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.garsavex.R

/**
 * Dialog fragment built on [MaterialDialog]. Title, message and button texts are read from the arguments.
 *
 * If no click listener has been set, button clicks are forwarded to the listener that the attached
 * callbacks provide for this fragment's tag.
 */
open class AlertDialogFragment : AbstractDialogFragment(), MaterialDialog.SingleButtonCallback {
    private var onClickListener: ((DialogInterface, Int) -> Unit)? = null
    private var mWindowSoftInputMode: Int = 0
    /**
     * A non-empty assigned value wins; otherwise each read resolves ARG_MSG from the arguments
     * again.
     */
    private var messageText = ""
        get() = if (!TextUtils.isEmpty(field)) field else getStringFromBundle(arguments, ARG_MSG)

    /**
     * setTitle overrides this; when it is empty, ARG_TITLE from the arguments is used.
     */
    protected var titleText: String = ""
        get() = if (!TextUtils.isEmpty(field)) field else getStringFromBundle(arguments, ARG_TITLE)

    @Suppress("unused")
    fun setOnClickListener(onClickListener: ((DialogInterface, Int) -> Unit)?): AlertDialogFragment {
        this.retainInstance = true
        this.onClickListener = onClickListener
        return this
    }

    /**
     * Wraps a Java-style listener in the lambda type so onClick treats both kinds alike; passing
     * null clears the listener.
     */
    fun setOnClickListener(onClickListener: DialogInterface.OnClickListener?): AlertDialogFragment {
        this.retainInstance = true
        this.onClickListener = onClickListener?.let { listener ->
            { di: DialogInterface, i: Int -> listener.onClick(di, i) }
        }
        return this
    }

    fun setTitle(title: String) {
        this.titleText = title
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val builder = MaterialDialog.Builder(activity!!)
                .backgroundColorRes(R.color.material_background_light)
        val positiveText = getStringFromBundle(arguments, ARG_POSITIVE_BUTTON_TITLE)
        // -1 means no color was supplied and selects the accent color below.
        val positiveColor = arguments?.getInt(ARG_POSITIVE_BUTTON_COLOR, -1) ?: -1
        val secondOptionColor = ContextCompat.getColor(activity!!, R.color.secondary_text_dark)
        // Leaving a button's label argument out, or giving it resource id 0, omits that button.
        if (positiveText.isNotEmpty()) {
            builder.positiveText(positiveText)
                    .positiveColor(if (positiveColor == -1) ContextCompat.getColor(activity!!, R.color.color_accent) else positiveColor)
                    .onPositive(this)
        }
        val negativeText = getStringFromBundle(arguments, ARG_NEGATIVE_BUTTON_TITLE)
        if (negativeText.isNotEmpty()) {
            builder.negativeText(negativeText)
                    .negativeColor(secondOptionColor)
                    .onNegative(this)
        }
        val neutralText = getStringFromBundle(arguments, ARG_NEUTRAL_BUTTON_TITLE)
        if (neutralText.isNotEmpty()) {
            builder.neutralText(neutralText)
                    .neutralColor(secondOptionColor)
                    .onNeutral(this)
        }
        if (titleText.isNotEmpty()) {
            builder.title(titleText)
        }

        // Replaces any assigned message with the argument value, so the content shown comes only
        // from ARG_MSG.
        messageText = getStringFromBundle(arguments, ARG_MSG)
        if (messageText.isNotEmpty()) {
            builder.content(messageText)
        }

        // buildUpon runs after every base setting, so subclass changes are applied last; a
        // soft-input mode of 0 leaves it unspecified.
        val dialog = buildUpon(builder).show()
        dialog.window?.setSoftInputMode(mWindowSoftInputMode)
        return dialog
    }

    /**
     * Resolves a text argument: a String is returned as is, and an Int above zero is looked up as
     * a string resource; anything else, such as a missing key or 0, gives "".
     */
    private fun getStringFromBundle(args: Bundle?, argName: String): String {
        val value = args?.get(argName)
        return if (value is String) {
            value
        } else if (value is Int) {
            if (value > 0) getString(value) else ""
        } else {
            ""
        }
    }

    /**
     * Kept for the next onCreateDialog and applied at once if a dialog already exists.
     */
    fun setWindowSoftInputMode(windowSoftInputMode: Int) {
        mWindowSoftInputMode = windowSoftInputMode
        dialog?.let { it.window!!.setSoftInputMode(windowSoftInputMode) }
    }

    /**
     * The negative button cancels before notifying; all three buttons notify. An explicit listener
     * takes precedence, and the tag lookup runs only when none is set and callbacks exist, which
     * requires a tag.
     */
    override fun onClick(dialog: MaterialDialog, which: DialogAction) {
        if (which == DialogAction.NEGATIVE) {
            cancel() // pressing the negative button closes the dialog.
        }
        val onClickListener = this.onClickListener ?: callbacks?.getOnClickListener(this.tag!!)?.let { listener ->
            { di: DialogInterface, i: Int -> listener.onClick(di, i) }
        }

        // For example, NEUTRAL is reported as BUTTON_NEUTRAL; with no listener nothing is called.
        onClickListener?.invoke(this, getWhich(which))
    }

    protected open fun buildUpon(builder: MaterialDialog.Builder): MaterialDialog.Builder {
        return builder
    }

    companion object {
        const val ARG_POSITIVE_BUTTON_TITLE = "positive_button"
        const val ARG_NEGATIVE_BUTTON_TITLE = "negative_button"
        const val ARG_NEUTRAL_BUTTON_TITLE = "neutral_button"
        const val ARG_POSITIVE_BUTTON_COLOR = "positive_color"
        const val ARG_ICON_RESID = "icon_resid"
        const val ARG_TITLE = "title"
        const val ARG_MSG = "message"

        @JvmStatic
        fun newInstance(args: Bundle): AlertDialogFragment {
            val fragment = AlertDialogFragment()
            fragment.arguments = args
            return fragment
        }

        /**
         * Any action that is neither positive nor neutral maps to BUTTON_NEGATIVE.
         */
        private fun getWhich(action: DialogAction): Int
                = when (action) {
            DialogAction.POSITIVE -> DialogInterface.BUTTON_POSITIVE
            DialogAction.NEUTRAL -> DialogInterface.BUTTON_NEUTRAL
            else -> DialogInterface.BUTTON_NEGATIVE
        }
     }
}
