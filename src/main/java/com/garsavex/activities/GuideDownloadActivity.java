package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.dialogs.DialogFragmentCallbacks;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.GuideDownloadFragment;
import com.garsavex.models.Guide;

/**
 * Activity that shows details about data that can be downloaded (Available and downloaded languages, media)
 */
public class GuideDownloadActivity extends AbstractDownloadActivity implements DialogFragmentCallbacks {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Title is set after super, which has already added the download fragment.
        setTitle(R.string.data_mgmt_download_btn_download);
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return GuideDownloadFragment.class;
    }

    /**
     * Create correct Intent to launch this activity.
     *
     * @param guide to download.
     * @param activity where from GuideDownloadActivity will be called.
     * @param launchUpdate whether an update should be started.
     *
     * @return Intent to launch this Activity.
     */
    public static Intent newIntent(Guide guide, Activity activity, boolean launchUpdate) {
        // Builds on the base intent so the required Guide extra is always there; parseArguments
        // throws without it.
        Intent intent = AbstractDownloadActivity.newIntent(guide);
        intent.setClass(activity, GuideDownloadActivity.class);
        // Read by the download fragment to decide whether to start an update straight away.
        intent.putExtra("KEY_START_UPDATE", launchUpdate);

        return intent;
    }
}
