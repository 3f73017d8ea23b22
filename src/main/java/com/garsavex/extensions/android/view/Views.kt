/*
 * Adds a View post that takes a delay in any time unit and returns the result of postDelayed.
 */
@file:JvmName("Views")

package com.garsavex.extensions.android.view

import android.view.View
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit.MILLISECONDS

private fun <T : View> View.find(id: Int): T {
    return findViewById(id)
}

inline fun View.post(delay: Long = 0, timeUnit: TimeUnit = MILLISECONDS, crossinline action: () -> Unit): Boolean {
    // Even a zero delay goes through postDelayed, and 500 MICROSECONDS truncates to 0 ms.
    return this.postDelayed({ action.invoke() }, MILLISECONDS.convert(delay, timeUnit))
}
