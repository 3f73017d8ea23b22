/*
 * Inflates fragment_settings through AbstractFragment's content view id and hosts a
 * StoragePickerFragment as a child in the storage container.
 */
package com.garsavex.settings;

import android.os.Bundle;
import android.view.View;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.settings.storage.StoragePickerFragment;

/**
 * The settings page: the storage picker.
 */
public class SettingsFragment extends AbstractFragment {

	@Override
	protected int getContentViewResourceId() {
		return R.layout.fragment_settings;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// After recreation the child fragment manager restores the picker by itself, so adding it
		// only when the container is empty avoids stacking a second copy.
		if (getChildFragmentManager().findFragmentById(R.id.settings_storage_container) == null) {
			getChildFragmentManager().beginTransaction()
					.add(R.id.settings_storage_container, new StoragePickerFragment())
					.commit();
		}
	}
}
