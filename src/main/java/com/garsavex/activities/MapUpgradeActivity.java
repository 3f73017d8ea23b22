/*
 * Opens the map upgrade screen by naming MapUpgradeFragment as the one fragment that
 * SingleFragmentActivity creates and hands the intent's extras.
 */
package com.garsavex.activities;

import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.MapUpgradeFragment;

/**
 * Hosts MapUpgradeFragment, which offers the downloaded maps for upgrade.
 */
public class MapUpgradeActivity extends SingleFragmentActivity {

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return MapUpgradeFragment.class;
	}
}
