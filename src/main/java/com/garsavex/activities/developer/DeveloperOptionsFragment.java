/*
 * Shows every DeveloperOption constant in a list and acts on the tapped one. Toggles flip a flag
 * held by TwLog, ApiManager or the user shared preferences. Text settings go through editValue,
 * which prefills a dialog with the current value and passes the trimmed entry to a setter. Server
 * actions go through sendRequest as a DeveloperOptionsRequest whose response is not handled. The
 * adapter is notified after each handled tap so the rows show the new values. The static
 * syncGuideNavigation builds a request of the same kind without needing a fragment.
 */
package com.garsavex.activities.developer;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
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
import com.garsavex.analytics.AbTestConfig;
import com.garsavex.api.ApiManager;
import com.garsavex.billing.BillingFactory;
import com.garsavex.billing.BillingProvider;
import com.garsavex.billing.SimpleBillingListener;
import com.garsavex.database.DBHelperFactory;
import com.garsavex.database.DatabaseType;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.helpers.TwLog;
import com.garsavex.helpers.UserSharedPreferences;
import com.garsavex.image.ClearImageCacheTask;
import com.garsavex.models.DeviceInfo;
import com.garsavex.network.NetworkManager;
import com.garsavex.network.api.DeveloperOptionsRequest;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the developer options: a tap flips a toggle, edits a server setting or sends a developer
 * request to the server.
 */
public class DeveloperOptionsFragment extends AbstractFragment implements AdapterView.OnItemClickListener {

	/**
	 * Holds the enum values in declaration order, and getItem maps a tapped position back to its
	 * option.
	 */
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
		// Each toggle reads its current value and writes the negation, so every tap flips it.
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
			// The current URL is shown as text, and the entry goes through setApiRequestServer,
			// which handles empty and malformed input.
			case API_REQUEST_SERVER: editValue(DeveloperOption.API_REQUEST_SERVER, apiManager.getApiRequestServerUrl().toString(), this::setApiRequestServer); break;
			case API_PARTNER_ID: editValue(DeveloperOption.API_PARTNER_ID, apiManager.getApiPartnerId(), apiManager::setApiPartnerId); break;
			case API_UP_SELL_PARTNER_ID: editValue(DeveloperOption.API_UP_SELL_PARTNER_ID, apiManager.getApiUpSellPartnerId(), apiManager::setApiUpSellPartnerId); break;
			case PREFERRED_CURRENCY: editValue(DeveloperOption.PREFERRED_CURRENCY, settings.getPreferredCurrencyCode(), settings::setPreferredCurrencyCode); break;
			case CUSTOM_REQUEST_PARAMS: editValue(DeveloperOption.CUSTOM_REQUEST_PARAMS, settings.getCustomRequestParams(), settings::setCustomRequestParams); break;
			// The dialog starts from an empty field, and the entered text becomes the template of
			// a SEND_PUSH_NOTIFICATION request.
			case SEND_PUSH_NOTIFICATION: editValue(DeveloperOption.SEND_PUSH_NOTIFICATION, "", template -> sendRequest(DeveloperOptionsRequest.Action.SEND_PUSH_NOTIFICATION, template)); break;
			// Hands the device's UA hash to an email intent so the user can send it.
			case SEND_UA_HASH_VIA_EMAIL: startActivity(ActivityHelper.createEmailIntent(getActivity(), null, "ua_hash", DeviceInfo.getInstance().getUaHash())); break;
			case RESET_DEVICE: sendRequest(DeveloperOptionsRequest.Action.RESET_DEVICE, null); break;
			case RESET_STORE_IAPS: consumeStorePurchases(); break;
			case UNLINK_MOBILE_SALES: sendRequest(DeveloperOptionsRequest.Action.UNLINK_MOBILE_SALES, null); break;
			case WIPE_USER: sendRequest(DeveloperOptionsRequest.Action.WIPE_USER, null); break;
			case EXPOSE_CORE_DB: exposeCoreDatabase(); break;
			// Runs on the thread pool executor, so it doesn't queue behind other AsyncTasks on the
			// default serial executor.
			case CLEAR_IMAGE_CACHES: new ClearImageCacheTask(getActivity(), true, true).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR); break;
			case RESET_TUTORIALS: settings.resetAllTutorialDisplayCounts(); break;
			case AB_TESTING: chooseAbTestingVariant(); break;
			// Unhandled options return before the notify, leaving the list as it is.
			default: return;
		}
		// For dialog-based edits this notify runs before the user confirms, which is why editValue
		// notifies again on OK.
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Lets both setter method references and lambdas serve as targets of editValue.
	 */
	private interface ValueEditor {
		void apply(String value);
	}

	/**
	 * Asks for a new value of the option's setting and hands the trimmed entry to the editor.
	 */
	private void editValue(DeveloperOption option, String value, ValueEditor editor) {
		final EditText input = new EditText(getActivity());
		input.setText(value);
		new AlertDialog.Builder(getActivity())
				.setTitle(option.toString())
				.setView(input)
				.setNegativeButton(android.R.string.cancel, null)
				.setPositiveButton(android.R.string.ok, (dialog, which) -> {
					// Because of the trim, an entry of only spaces reaches the editor as an empty
					// string, which setApiRequestServer treats as a reset.
					editor.apply(input.getText().toString().trim());
					mAdapter.notifyDataSetChanged();
				})
				.show();
	}

	/**
	 * An empty entry returns to the default server; a malformed one is refused.
	 */
	private void setApiRequestServer(String value) {
		if (value.isEmpty()) {
			ApiManager.getInstance().resetApiRequestServerToDefault();
		} else {
			try {
				ApiManager.getInstance().setApiRequestServerUrl(new URL(value));
			} catch (MalformedURLException e) {
				Toast.makeText(getActivity(), "Invalid URL: " + value, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Copies the core database to the app's external files folder, which adb can read.
	 */
	private void exposeCoreDatabase() {
		File dir = getActivity().getExternalFilesDir(null);
		try {
			// On success the folder path is toasted so the copy can be found; on failure the
			// exception's message is toasted instead.
			DBHelperFactory.getHelper(DatabaseType.CORE).copyDatabase(dir);
			Toast.makeText(getActivity(), dir.getAbsolutePath(), Toast.LENGTH_LONG).show();
		} catch (IOException e) {
			Toast.makeText(getActivity(), e.getMessage(), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Consumes every in-app purchase that the store reports (a null list asks the billing provider
	 * for all of them), so test purchases can be bought again, and toasts the consumed ones.
	 */
	private void consumeStorePurchases() {
		final Context context = getActivity().getApplicationContext();
		final BillingProvider provider = BillingFactory.getInstance();
		// The listener is attached in init before consumePurchases is called, so the result
		// callback is in place; only the consume result is overridden.
		provider.init(context, new SimpleBillingListener(context) {
			@Override
			public void onPurchasesConsumeResult(List<String> skus, boolean success) {
				// The provider is torn down as soon as the consume result arrives, whether it
				// succeeded or not.
				provider.destroy();
				Toast.makeText(context, (success ? "Consumed: " : "Consume failed: ") + skus, Toast.LENGTH_LONG).show();
			}
		});
		provider.consumePurchases(null);
	}

	/**
	 * Picks an A/B test and then the variant that overrides it; the neutral button returns the
	 * test to its source's variant.
	 */
	private void chooseAbTestingVariant() {
		final AbTestConfig config = AbTestConfig.get();
		// Copying the keys to an array lets the dialog's which index map back to a key.
		final String[] keys = config.getAllKeysAndValues().keySet().toArray(new String[0]);
		new AlertDialog.Builder(getActivity())
				.setTitle(DeveloperOption.AB_TESTING.toString())
				.setItems(keys, (dialog, which) -> {
					final String key = keys[which];
					final String[] variants = config.getAllKeysAndValues().get(key).toArray(new String[0]);
					new AlertDialog.Builder(getActivity())
							.setTitle(key + ": " + config.getVariant(key))
							.setItems(variants, (variantDialog, variant) -> config.setOverride(key, variants[variant]))
							.setNeutralButton("Reset", (variantDialog, button) -> config.setOverride(key, ""))
							.show();
				})
				.show();
	}

	/**
	 * @param pushTemplate the push notification template to send, or null for other actions
	 */
	private void sendRequest(DeveloperOptionsRequest.Action action, String pushTemplate) {
		// Every request carries the fragment's language and the chosen action.
		DeveloperOptionsRequest request = new DeveloperOptionsRequest(getActivity(), getLanguage(), action);
		if (pushTemplate != null) {
			request.setPushNotificationTemplate(pushTemplate);
		}
		UserAccountManager accountManager = UserAccountManager.getInstance();
		// When no one is signed in, the user id is simply left unset.
		if (accountManager.isSignedIn()) {
			request.setUserId(accountManager.getSignedInUserId());
		}
		// The callback is null, so the tap gives no feedback on the server's answer.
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
		// Takes the app language from LanguageManager, since no fragment is at hand to ask.
		DeveloperOptionsRequest request = new DeveloperOptionsRequest(activity,
				LanguageManager.getInstance().getAppLanguage(), DeveloperOptionsRequest.Action.SET_LAST_VISITED_SSC_ID);
		request.setSscId(sscId);
		request.setUserId(accountManager.getSignedInUserId());
		NetworkManager.getInstance().executeAsync(request, null);
	}
}
