package com.garsavex.activities.dialogs

import android.os.Bundle
import androidx.core.text.HtmlCompat
import com.garsavex.helpers.ListTagHandler

/**
 * Extension of [CustomViewDialogFragment] that parses HTML in the message text using [ListTagHandler].
 *
 * All the primary functionality of this class is located in its superclass.
 */
class HtmlTextDialogFragment : CustomViewDialogFragment() {
    companion object {
        @JvmStatic
        fun newInstance(args: Bundle): HtmlTextDialogFragment {
            val fragment = HtmlTextDialogFragment()
            // The HTML is parsed once here, and list tags are handled by ListTagHandler.
            fragment.text = HtmlCompat.fromHtml(args.getString(AlertDialogFragment.ARG_MSG, ""), HtmlCompat.FROM_HTML_MODE_LEGACY, null, ListTagHandler())
            // Removing ARG_MSG keeps the superclass from showing the raw HTML as plain content.
            args.remove(AlertDialogFragment.ARG_MSG)
            fragment.arguments = args
            return fragment
        }
    }
}
