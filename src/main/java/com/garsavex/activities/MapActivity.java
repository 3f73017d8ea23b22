/*
 * Opens the map screen by naming MapFragment as the fragment that SingleFragmentActivity creates
 * and hosts.
 */
package com.garsavex.activities;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.MapFragment;

/**
 * Hosts MapFragment; the intent's extras (MapFragment.KEY_*) become the fragment's arguments.
 */
public class MapActivity extends SingleFragmentActivity {

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return MapFragment.class;
	}

	/**
	 * The map's own layout carries the app bar, with its search field.
	 */
	@Override
	public int getLayoutResId() {
		// This layout must still hold the fragment container that SingleFragmentActivity adds the
		// fragment to.
		return R.layout.activity_map;
	}
}
