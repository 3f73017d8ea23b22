/*
 * Shows the terms and conditions with the extras of the about-us Intent and the about dialog
 * title, without the navigation drawer.
 */
package com.garsavex.activities;

import android.os.Bundle;

import androidx.annotation.NonNull;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.TermsAndConditionsFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;
import com.garsavex.helpers.ActivityHelper;

public class TermsAndConditionsActivity extends com.garsavex.activities.SingleFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The extras are merged into this activity's own Intent before super.onCreate, so anything
		// the superclass reads from the Intent during creation already includes them.
		getIntent().putExtras(ActivityHelper.createAboutUsIntent(this).getExtras());
		setTitle(R.string.about_dialog_title);

		super.onCreate(savedInstanceState);
	}

	@NonNull
	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return TermsAndConditionsFragment.class;
	}

	@Override
	protected boolean shouldShowNavigationDrawer() {
		return false;
	}

	@Override
	protected NavigationItem getNavigationItem() {
		return NavigationItem.TERMS_AND_CONDITIONS;
	}
}
