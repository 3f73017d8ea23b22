/*
 * Screen that hosts DeveloperOptionsFragment through SingleFragmentActivity, titled with the
 * developer-options string and shown without the navigation drawer. Returning false from
 * onOptionsItemSelected leaves every menu item unhandled at this level.
 */
package com.garsavex.activities.developer;

import android.os.Bundle;
import android.view.MenuItem;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;

import org.jetbrains.annotations.Nullable;

public class DeveloperOptionsActivity extends SingleFragmentActivity {

	@Override
	protected void onCreate(@Nullable final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.nav_drawer_developer_options);
	}

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return DeveloperOptionsFragment.class;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}

	@Override
	protected boolean shouldShowNavigationDrawer() {
		return false;
	}
}
