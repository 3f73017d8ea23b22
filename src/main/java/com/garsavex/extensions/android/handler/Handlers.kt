/*
 * Adds a Handler post that takes a delay in any time unit.
 */
@file:JvmName("Handlers")

package com.garsavex.extensions.android.handler

import android.os.Handler
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeUnit.MILLISECONDS

inline fun Handler.post(delay: Long = 0, timeUnit: TimeUnit = MILLISECONDS, crossinline action: () -> Unit) {
    // A zero or negative delay takes plain post instead of postDelayed.
    if (delay <= 0) {
        this.post { action.invoke() }
    } else {
        // convert turns 2 SECONDS into 2000 ms for postDelayed.
        this.postDelayed({ action.invoke() }, MILLISECONDS.convert(delay, timeUnit))
    }
}
