/*
 * Hosts the map download fragment in a screen titled for downloading maps. newIntent starts from
 * the Intent that the parent's newIntent(guide) builds, points it at this class and adds the list
 * of map entries the fragment can offer.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.fragments.MultipleMapDownloadFragment;
import com.garsavex.models.Guide;
import com.garsavex.models.LocationMapEntry;

import java.util.ArrayList;

public class MultipleMapDownloadActivity extends com.garsavex.activities.AbstractDownloadActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.guide_download_download_maps);
		setPrimaryColor(getPrimaryColor());
	}

	@Override
	protected Class<? extends AbstractFragment> getFragmentClass() {
		return MultipleMapDownloadFragment.class;
	}

	public static Intent newIntent(Guide guide, ArrayList<LocationMapEntry> availableMapEntries, Activity activity) {
		Intent intent = newIntent(guide);

		intent.setClass(activity, MultipleMapDownloadActivity.class);
		// ArrayList goes in as a Serializable extra, so its entries must be Serializable too, and
		// the reading side must use this exact key string.
		intent.putExtra("RedesignAbstractDownloadFragment_AvailableMapEntries", availableMapEntries);

		return intent;
	}
}
