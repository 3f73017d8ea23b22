/*
 * Base screen for a server-side chapter. newIntent packs the path, guide and chapter into the
 * Intent, and onCreate reads the chapter back to use its title. Subclasses change only the
 * fragment and reuse the builder with their own class.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.SscFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

/**
 * Activity for displaying {@link ServerSideChapter}s.
 */
public class SscActivity extends SingleFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// This works only because newIntent stores the chapter under the same key. With no chapter
		// or an empty title, the default title stays.
		ServerSideChapter item = (ServerSideChapter) getIntent().getSerializableExtra("KEY_PARENT_CHAPTER");

		if (item != null && !TextUtils.isEmpty(item.getTitle())) {
			setTitle(item.getTitle());
		}
	}

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return SscFragment.class;
	}

	public static Intent newIntent(Guide guide, ServerSideChapter item, String sscPath, Activity activity) {
		return newIntent(guide, item, sscPath, activity, SscActivity.class);
	}

	public static Intent newIntent(Guide guide, ServerSideChapter item, String sscPath, Activity activity,
									  Class<? extends SscActivity> clazz) {
		Intent intent = new Intent(activity, clazz);
		intent.putExtra("KEY_SSC_PATH", sscPath);
		intent.putExtra("KEY_GUIDE", guide);
		intent.putExtra("KEY_PARENT_CHAPTER", item);

		return intent;
	}
}
