/*
 * Fragment counterparts of the Context helpers, mostly delegating through context!!, so calling
 * them while the fragment has no context throws NullPointerException. Also reads a value from
 * saved state before falling back to arguments, starts an activity either from the fragment or
 * from its host activity, and forwards work to the host activity's UI thread.
 */
@file:JvmName("Fragments")

package com.garsavex.extensions.android.fragment

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.garsavex.extensions.android.context.color
import com.garsavex.extensions.android.context.toast

/**
 * Null when the fragment has no view or no view has that id.
 */
private fun <T : View> Fragment.find(@IdRes id: Int): T? = view?.findViewById(id)

fun Fragment.toast(
    text: String,
    isLong: Boolean = false,
    appContext: Boolean = false,
) = context!!.toast(text, isLong, appContext)

fun Fragment.toast(
    @StringRes textResId: Int,
    isLong: Boolean = false,
    appContext: Boolean = false,
) = context!!.toast(textResId, isLong, appContext)

fun Fragment.color(@ColorRes colorResId: Int) = context!!.color(colorResId)

fun Fragment.drawable(@DrawableRes drawableResId: Int) = ContextCompat.getDrawable(context!!, drawableResId)!!

fun Fragment.dimensionPx(@DimenRes dimensionResId: Int) = resources.getDimensionPixelSize(dimensionResId)

fun Fragment.pxToDp(px: Int): Float = px / resources.displayMetrics.density

fun Fragment.dpToPx(dp: Float): Int = (dp * resources.displayMetrics.density).toInt()

/**
 * Take the value from saved instance state, or from the arguments, otherwise return null
 */
private inline fun <reified T> Fragment.restore(key: String, savedInstanceState: Bundle?): T? {
    (
        if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
            // Saved state wins whenever it contains the key, even with a null value: state
            // "id"->null and arguments "id"->5 returns null.
            savedInstanceState.get(key)
        } else {
            arguments?.get(key)
        }
        ).let {
        // Because T is reified the cast is checked, so a stored value of another type throws
        // ClassCastException.
        return it as T?
    }
}

/**
 * Take the value from saved instance state, or from the arguments, otherwise return default value
 */
private inline fun <reified T> Fragment.restore(key: String, savedInstanceState: Bundle?, defaultValue: T): T {
    (
        if (savedInstanceState != null && savedInstanceState.containsKey(key)) {
            savedInstanceState.get(key)
        } else {
            arguments?.get(key)
        }
        ).let {
        // A missing key, or one stored as null in whichever bundle is used, yields defaultValue.
        return it as T? ?: defaultValue
    }
}

private inline fun <reified T : Activity> Fragment.start(
    startFromActivity: Boolean = false,
    flags: Int = 0,
    extras: Bundle = Bundle.EMPTY,
) {
    // activity!! throws when the fragment is not attached to an activity; flags then overwrite the
    // intent's flags.
    val intent = Intent(activity!!, T::class.java)
    intent.flags = flags
    intent.putExtras(extras)

    // True launches through the host activity's startActivity; false goes through
    // Fragment.startActivity.
    if (startFromActivity) {
        activity!!.startActivity(intent)
    } else {
        startActivity(intent)
    }
}

fun Fragment.runOnUiThread(action: () -> Unit) {
    // Does nothing when there is no host activity; otherwise Activity.runOnUiThread runs the
    // action at once if already on the UI thread, or posts it there.
    activity?.runOnUiThread { action() }
}
