package com.garsavex.settings;

import android.os.Bundle;
import android.view.View;

import com.garsavex.R;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.activities.privacy.PrivacySettingsActivity;
import com.garsavex.settings.storage.StoragePickerFragment;

/**
 * The settings page: a link to the privacy settings above the storage picker.
 */
public class SettingsFragment extends AbstractFragment {

	@Override
	protected int getContentViewResourceId() {
		return R.layout.fragment_settings;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		view.findViewById(R.id.settings_privacy).setOnClickListener(this);
		if (getChildFragmentManager().findFragmentById(R.id.settings_storage_container) == null) {
			getChildFragmentManager().beginTransaction()
					.add(R.id.settings_storage_container, new StoragePickerFragment())
					.commit();
		}
	}

	@Override
	public void onClick(View view) {
		if (view.getId() == R.id.settings_privacy) {
			startActivity(PrivacySettingsActivity.newIntent(getActivity()));
		}
	}
}
