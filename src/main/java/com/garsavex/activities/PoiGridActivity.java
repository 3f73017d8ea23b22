/*
 * Shows a server-side chapter with the POI grid fragment. newIntent reuses SscActivity's builder
 * with this class, so the path, guide and chapter extras and the title handling stay the same.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.PoiGridFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.ServerSideChapter;

public class PoiGridActivity extends SscActivity {

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return PoiGridFragment.class;
	}

	public static Intent newIntent(Guide guide, ServerSideChapter item, String sscPath, Activity activity) {
		return newIntent(guide, item, sscPath, activity, PoiGridActivity.class);
	}
}
