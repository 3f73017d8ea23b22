/*
 * Turns on developer options when a search key matches a trigger string built from resources. The
 * constructor reads the saved enabled flag and builds the trigger. enableOptionsIfKeywordValid
 * acts only on a match while options are still off: it opens HowlActivity, sets the flag in memory
 * and in user preferences, then runs a state-changed task on the thread pool.
 */
package com.garsavex.helpers;

import android.app.Activity;
import android.os.AsyncTask;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.activities.developer.HowlActivity;

public final class DeveloperOptionsTriggerHelper {
    private Activity mActivity;
    private String mTrigger;

    private volatile boolean mDeveloperOptionsEnabled;

    public DeveloperOptionsTriggerHelper(Activity activity) {
        mActivity = activity;
        setDeveloperOptionsEnabled(DataController.getInstance().getUserSharedPreferences()
                .areDeveloperOptionsEnabled());
        try {
            // The resource array is joined with no separator and then Base64-decoded; if decoding
            // fails mTrigger stays null and no search key ever matches.
            mTrigger = new String(Base64.decode(StringUtils.join(activity.getResources().
                    getStringArray(R.array.d_o), "")));
        } catch (Base64DecoderException ignore) {
            ignore.printStackTrace();
        }
    }

    public void enableOptionsIfKeywordValid(String searchKey) {
        if (!searchKey.equals(mTrigger)
                || mDeveloperOptionsEnabled) { return; }

        HowlActivity.howl(mActivity);
        setDeveloperOptionsEnabled(true);
        DataController.getInstance().getUserSharedPreferences().setDeveloperOptionsEnabled(true);
        new OnDeveloperOptionsStateChangedTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private synchronized void setDeveloperOptionsEnabled(boolean enabled) {
        mDeveloperOptionsEnabled = enabled;
    }
}
