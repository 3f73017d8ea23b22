/*
 * Keeps the last posted action in mPending so that a new call can cancel it. Both methods are
 * synchronized, so calls to debounce and removeCallbacks from different threads do not interleave.
 */
package com.garsavex.helpers;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.TimeUnit;

/**
 * Runs only the last of a burst of actions on the main thread, once no new action has come for
 * the given delay.
 */
public class HandlerDebouncer {
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final long mDelayMillis;
    private Runnable mPending;

    public HandlerDebouncer(long delay, TimeUnit timeUnit) {
        // For example, 300 with MILLISECONDS gives 300, and 2 with SECONDS gives 2000.
        mDelayMillis = timeUnit.toMillis(delay);
    }

    /**
     * Replaces any action still waiting and restarts the delay.
     */
    public synchronized void debounce(Runnable action) {
        // Cancelling first means that a burst of calls 100 ms apart, with a 300 ms delay, runs
        // only the last action, 300 ms after that last call.
        removeCallbacks();
        mPending = action;
        mHandler.postDelayed(action, mDelayMillis);
    }

    /**
     * Drops the waiting action, if any.
     */
    public synchronized void removeCallbacks() {
        if (mPending != null) {
            mHandler.removeCallbacks(mPending);
            mPending = null;
        }
    }
}
