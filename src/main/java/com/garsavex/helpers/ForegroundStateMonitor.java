/*
 * Registers itself for the lifecycle callbacks of every activity in the application and keeps a
 * running count of started activities. Listeners are notified only when the count crosses between
 * zero and one. A stop caused by a configuration change suppresses both the background notice and
 * the foreground notice that follows the restart.
 */
package com.garsavex.helpers;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Tells whether any activity of the app is started, and notifies listeners when the app comes to
 * the foreground (first activity started) or goes to the background (last activity stopped).
 */
public class ForegroundStateMonitor implements Application.ActivityLifecycleCallbacks {

    /**
     * Receives the transitions of the app between foreground and background.
     */
    public interface Listener {
        void onTransitionedToForeground();

        void onTransitionedToBackground();
    }

    /**
     * Copy-on-write, so a listener added during a notification does not disturb the loop already
     * running.
     */
    private final List<Listener> mListeners = new CopyOnWriteArrayList<>();
    private int mStartedActivities;
    /**
     * Set from the most recently stopped activity and read on the next start, which links a
     * configuration-change stop to its restart.
     */
    private boolean mChangingConfiguration;

    /**
     * Registration lasts as long as the application, because this class never unregisters.
     */
    public ForegroundStateMonitor(Context context) {
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(this);
    }

    public void addListener(Listener listener) {
        mListeners.add(listener);
    }

    public boolean isInForeground() {
        return mStartedActivities > 0;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Example: rotating the only activity stops it with the flag set, so the count drops to 0
        // without a notice, and the restart that brings it back to 1 notifies nobody either.
        if (++mStartedActivities == 1 && !mChangingConfiguration) {
            for (Listener listener : mListeners) {
                listener.onTransitionedToForeground();
            }
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // A rotation stops and restarts the activity; it neither leaves nor re-enters the
        // foreground.
        mChangingConfiguration = activity.isChangingConfigurations();
        // The greater-than-zero guard keeps the count from going negative if a stop arrives
        // without a matching start.
        if (mStartedActivities > 0 && --mStartedActivities == 0 && !mChangingConfiguration) {
            for (Listener listener : mListeners) {
                listener.onTransitionedToBackground();
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
