package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.ToursFilteringFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * This activity is responsible for displaying the tours existing in a guide or any other
 * chapter.
 */
public class ToursGridActivity extends SscActivity {

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return ToursFilteringFragment.class;
	}

	/**
	 * The argument order differs from the base factory, with the activity before sscPath.
	 */
	public static Intent newIntent(Guide guide, ServerSideChapter item, Activity activity, String sscPath) {
		return newIntent(guide, item, sscPath, activity, ToursGridActivity.class);
	}
}
