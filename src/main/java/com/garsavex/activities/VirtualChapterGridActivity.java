/*
 * Shows a chapter as a virtual chapter grid. Its Intent carries the grandparent chapter along with
 * SscActivity's standard path, guide and parent chapter extras.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.VirtualChapterGridFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

public class VirtualChapterGridActivity extends SscActivity {

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return VirtualChapterGridFragment.class;
	}

	public static Intent newIntent(Guide guide, ServerSideChapter parentChapter, ServerSideChapter grandParentChapter,
								   String sscPath, Activity activity) {
		Intent intent = newIntent(guide, parentChapter, sscPath, activity, VirtualChapterGridActivity.class);
		// Stored under its own key, so the parent chapter extra, which onCreate uses for the
		// title, stays unchanged.
		intent.putExtra("KEY_GRANDPARENT_CHAPTER", grandParentChapter);

		return intent;
	}
}
