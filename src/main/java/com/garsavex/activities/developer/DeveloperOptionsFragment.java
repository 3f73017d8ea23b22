package com.garsavex.activities.developer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.garsavex.DataController;
import com.garsavex.R;
import com.garsavex.account.UserAccountManager;
import com.garsavex.activities.fragments.AbstractFragment;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.DeveloperOptionsRequest;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;

/**
 * Lists the developer options: a tap flips a toggle, edits a server setting or sends a developer
 * request to the server.
 */
public class DeveloperOptionsFragment extends AbstractFragment implements AdapterView.OnItemClickListener {

	private DeveloperOptionListAdapter mAdapter;

	@Override
	protected int getContentViewResourceId() {
		return R.layout.fragment_developer_options;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mAdapter = new DeveloperOptionListAdapter(getActivity());
		mAdapter.setDataSource(Arrays.asList(DeveloperOption.values()));
		ListView list = view.findViewById(R.id.developer_options_list);
		list.setAdapter(mAdapter);
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		UserSharedPreferences settings = DataController.getInstance().getUserSharedPreferences();
		ApiManager apiManager = ApiManager.getInstance();
		switch (mAdapter.getItem(position)) {
			case LOGGING: TwLog.setLoggingEnabled(!TwLog.isLoggingEnabled()); break;
			case SHOW_NETWORK_SETTINGS_OVERLAY: settings.setNetworkSettingsOverlay(!settings.showNetworkSettingsOverlay()); break;
			case SHOW_SSC_ID_ON_TAP: settings.setShowChapterIdOnTap(!settings.shouldShowChapterIdOnTap()); break;
			case API_NETWORK_DEBUGGING: apiManager.setApiNetworkDebuggingEnabled(!apiManager.isApiNetworkDebuggingEnabled()); break;
			case GUIDE_NAVIGATION_SYNC: settings.setSyncGuideNavigation(!settings.shouldSyncGuideNavigation()); break;
			case TEST_ADS: settings.setShowTestAds(!settings.shouldShowTestAds()); break;
			case AD_REQUEST_TOAST: settings.setShowAdRequestToast(!settings.shouldShowAdRequestToast()); break;
			case SHOW_MAP_DEBUG_OVERLAY: settings.setMapDebugOverlay(!settings.showMapDebugOverlay()); break;
			case SERVER_INFO: ApiServerInfo.refresh(); break;
			case API_REQUEST_SERVER: editApiRequestServer(); break;
			case RESET_DEVICE: sendRequest(DeveloperOptionsRequest.Action.RESET_DEVICE); break;
			case UNLINK_MOBILE_SALES: sendRequest(DeveloperOptionsRequest.Action.UNLINK_MOBILE_SALES); break;
			case WIPE_USER: sendRequest(DeveloperOptionsRequest.Action.WIPE_USER); break;
			default: return;
		}
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * An empty entry returns to the default server; a malformed one is refused.
	 */
	private void editApiRequestServer() {
		final EditText input = new EditText(getActivity());
		input.setText(ApiManager.getInstance().getApiRequestServerUrl().toString());
		new AlertDialog.Builder(getActivity())
				.setTitle(DeveloperOption.API_REQUEST_SERVER.toString())
				.setView(input)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					String value = input.getText().toString().trim();
					if (value.isEmpty()) {
						ApiManager.getInstance().resetApiRequestServerToDefault();
					} else {
						try {
							ApiManager.getInstance().setApiRequestServerUrl(new URL(value));
						} catch (MalformedURLException e) {
							Toast.makeText(getActivity(), "Invalid URL: " + value, Toast.LENGTH_LONG).show();
						}
					}
					mAdapter.notifyDataSetChanged();
				})
				.show();
	}

	private void sendRequest(DeveloperOptionsRequest.Action action) {
		DeveloperOptionsRequest request = new DeveloperOptionsRequest(getActivity(), getLanguage(), action);
		UserAccountManager accountManager = UserAccountManager.getInstance();
		if (accountManager.isSignedIn()) {
			request.setUserId(accountManager.getSignedInUserId());
		}
		NetworkManager.getInstance().executeAsync(request, null);
	}

	/**
	 * Tells the server which SSC the signed-in user opened last; does nothing when no one is
	 * signed in.
	 */
	public static void syncGuideNavigation(Activity activity, int sscId) {
		UserAccountManager accountManager = UserAccountManager.getInstance();
		if (!accountManager.isSignedIn()) {
			return;
		}
		DeveloperOptionsRequest request = new DeveloperOptionsRequest(activity,
				LanguageManager.getInstance().getAppLanguage(), DeveloperOptionsRequest.Action.SET_LAST_VISITED_SSC_ID);
		request.setSscId(sscId);
		request.setUserId(accountManager.getSignedInUserId());
		NetworkManager.getInstance().executeAsync(request, null);
	}
}
