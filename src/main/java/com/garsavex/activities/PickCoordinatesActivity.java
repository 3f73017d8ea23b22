/*
 * Hosts the coordinate picker fragment and builds Intents for it. Each shorter newIntent overload
 * fills in 0 for missing coordinates and an empty location name. All of them end in the fragment's
 * builder, with this class as the target.
 */
package com.garsavex.activities;

import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;

import com.garsavex.activities.fragments.AbstractFragment;

public class PickCoordinatesActivity extends SingleFragmentActivity {

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return PickCoordinatesFragment.class;
	}

	public static Intent newIntent(Context context) {
		return newIntent(0, 0, "", context);
	}

	public static Intent newIntent(Context context, String locationName) {
		return newIntent(0, 0, locationName, context);
	}

	public static Intent newIntent(double latitude, double longitude, Context context) {
		return newIntent(latitude, longitude, "", context);
	}

	public static Intent newIntent(double latitude, double longitude, String locationName, Context context) {
		return PickCoordinatesFragment.newIntent(latitude, longitude, locationName, context, PickCoordinatesActivity.class);
	}

	/**
	 * Returning false without calling super leaves menu handling to the fragment, which saves on
	 * its save item and closes on any other.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return false;
	}
}
