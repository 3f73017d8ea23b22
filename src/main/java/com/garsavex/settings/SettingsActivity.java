/*
 * Settings screen that shows SettingsFragment as its single fragment under the settings title and
 * reports the settings navigation item to the base activity.
 */
package com.garsavex.settings;

import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.SingleFragmentActivity;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.navigation.NavigationItem;

public class SettingsActivity extends SingleFragmentActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // settings title
        setTitle(R.string.nav_drawer_settings);
    }

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return SettingsFragment.class;
	}

	@Override
	protected NavigationItem getNavigationItem() {
		return NavigationItem.SETTINGS;
	}

	@Override
	protected boolean shouldShowNavigationDrawer() {
		// Returning false tells the base activity not to show the navigation drawer on this
		// screen.
		return false;
	}
}
