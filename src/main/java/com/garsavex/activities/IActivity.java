package com.garsavex.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.garsavex.activities.dialogs.IDialogManager;
import com.garsavex.models.Language;
import com.garsavex.network.NetworkManagerInterface;

/**
 * This interface is used for activity related functionality.
 */
public interface IActivity {

    /** Returns this instance of an Activity. */
    public Activity getActivity();

    /** Returns a valid context of this Activity. */
    public Context getApplicationContext();

    /** Returns valid IDialogManager for this Activity. */
    public IDialogManager getDialogManager();

    /** Returns language of Activity UI. */
    public Language getLanguage();

    /** Startes Intent by providing onActivityResult with requestCode. */
    public void startActivityForResult(Intent intent, int requestCode);

    /** Publish the intent without waiting for the result. */
    public void startActivity(Intent intent);

    /** Returns the name of the Activity this one was launched from. */
    public String getLaunchedFromActivityName();

    /** Adds a single key-value to Intents bundle before launching a new Activity. */
    void appendLaunchedFromExtra(Intent intent);

    /** Check if this Activity was launched from Activity parentClass. */
    boolean isLaunchedFrom(Class<? extends Activity> parentClass);

    /**
     * Mimics {@link android.app.Activity} method {@link android.app.Activity#getString(int)}.
     *
     * @param resId
     *          resource ID to fetch.
     *
     * @return resource string given resource ID.
     */
    public String getString(int resId);

    /**
     * Mimics {@link android.app.Activity} method {@link Activity#getString(int, Object...)}.
     *
     * @param resId
     *          resource ID to fetch.
     *
     * @param formatArgs
     *
     * @return resource string with replaced parameters given resource ID.
     */
    public String getString(int resId, Object... formatArgs);

    /**
     * Mimics {@link android.app.Activity} method {@link Activity#runOnUiThread(Runnable)}.
     *
     * @param action
     *          the action to execute on UI thread.
     */
    public void runOnUiThread(Runnable action);

    /**
     * Called when network status is changed.
     */
    public void onNetworkStatusChanged(NetworkManagerInterface.Status oldStatus, NetworkManagerInterface.Status newStatus);
}
