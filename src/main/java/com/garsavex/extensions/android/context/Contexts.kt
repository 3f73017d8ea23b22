/*
 * Extension helpers on Context that show toasts from a string or a string resource, fetch colors,
 * drawables and pixel dimensions, convert between pixels and dp using the display density, copy
 * text to the clipboard, start an activity by its class, and read or set the primary locale. The
 * two toast overloads share the same choice of context and duration, and toClipboard reuses the
 * String overload for its confirmation.
 */
@file:JvmName("Contexts")

package com.garsavex.extensions.android.context

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.Toast
import androidx.annotation.ColorRes
import androidx.annotation.DimenRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import com.garsavex.R
import java.util.Locale

fun Context.toast(
    text: String,
    isLong: Boolean = false,
    appContext: Boolean = false,
) {
    // appContext true builds the toast on applicationContext instead of this context; isLong picks
    // LENGTH_LONG over LENGTH_SHORT.
    Toast.makeText(
        if (appContext) applicationContext else this,
        text,
        if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT,
    ).show()
}

fun Context.toast(
    @StringRes textResId: Int,
    isLong: Boolean = false,
    appContext: Boolean = false,
) {
    Toast.makeText(
        if (appContext) applicationContext else this,
        getString(textResId),
        if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT,
    ).show()
}

fun Context.color(@ColorRes colorResId: Int) = ContextCompat.getColor(this, colorResId)

/**
 * The !! throws NullPointerException when ContextCompat.getDrawable returns null for the id.
 */
fun Context.drawable(@DrawableRes drawableResId: Int) = ContextCompat.getDrawable(this, drawableResId)!!

fun Context.dimensionPx(@DimenRes dimensionResId: Int) = resources.getDimensionPixelSize(dimensionResId)

/**
 * Example: px 30 at density 2.0 gives 15.0f.
 */
fun Context.pxToDp(px: Int): Float = px / resources.displayMetrics.density

/**
 * toInt truncates toward zero: dp 10.3 at density 1.5 gives 15.45, returned as 15.
 */
fun Context.dpToPx(dp: Float): Int = (dp * resources.displayMetrics.density).toInt()

fun Context.toClipboard(
    label: CharSequence,
    text: CharSequence,
    toastMessage: String = getString(R.string.common_copied),
) {
    // The default toastMessage is resolved from R.string.common_copied at each call, so it follows
    // the current resources.
    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
    val clip = ClipData.newPlainText(label, text)
    clipboard.setPrimaryClip(clip)

    // Passing an empty toastMessage copies silently with no toast.
    if (toastMessage.isNotEmpty()) {
        toast(toastMessage)
    }
}

private inline fun <reified T : Activity> Context.intent() = Intent(this, T::class.java)

private inline fun <reified T : Activity> Context.start(
    flags: Int = 0,
    extras: Bundle = Bundle.EMPTY,
) {
    val intent = intent<T>()
    // Assignment replaces any flags on the intent rather than adding to them; the default
    // Bundle.EMPTY adds no extras.
    intent.flags = flags
    intent.putExtras(extras)
    startActivity(intent)
}

var Context.primaryLocale: Locale
    get() = ConfigurationCompat.getLocales(resources.configuration)[0]!!
    set(value) {
        resources.configuration.setLocale(value)
    }
