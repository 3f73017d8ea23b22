/*
 * Hosts LocationChapterFragment through SingleFragmentActivity.
 */
package com.garsavex.activities;

import android.os.Bundle;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.LocationChapterFragment;

/**
 * <p>The activity hosting {@link LocationChapterFragment}.</p>
 */
public class LocationChapterActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets an empty title right after the superclass setup, replacing any label shown until
        // then.
        setTitle("");
    }

    @Override
    protected Class<? extends AbstractFragment> getFragmentClass() {
        return LocationChapterFragment.class;
    }
}
