/*
 * Shows a chapter's related tours in their own fragment, built on SscActivity's Intent layout and
 * title handling.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.RelatedToursListFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

public class RelatedToursListActivity extends SscActivity {

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return RelatedToursListFragment.class;
	}

	public static Intent newIntent(Guide guide, ServerSideChapter item, Activity activity) {
		// No path applies here, so an empty string is stored as the path extra.
		return newIntent(guide, item, "", activity, RelatedToursListActivity.class);
	}
}
