/*
 * Records an upsell intent with the server, then leaves for the container app: it launches that
 * app's Main activity, or opens an external URL intent when the app is missing. The activity has
 * no screen of its own. onCreate runs startContainerUpsell with the single-guide id and the
 * unlimited type, then finishes at once. Other screens can call startContainerUpsell directly with
 * their own guide id and upsell type.
 */
package com.garsavex.activities;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garsavex.Main;
import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.account.UserAccountManager;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.ActivityHelper;
import com.garsavex.helpers.LanguageManager;
import com.garsavex.network.api.SetUpsellIntentRequest;

/**
 * In the miniapp, the unlimited package is sold by the container app: this screen records the
 * upsell intent with the server and hands over to the container app (or its store link).
 */
public class MiniappContainerUnlimitedUpsellActivity extends AbstractFragmentActivity {

	public static Intent newIntent(Context context) {
		return new Intent(context, MiniappContainerUnlimitedUpsellActivity.class);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The guide id comes from an integer resource, not from the launching intent.
		startContainerUpsell(this, getResources().getInteger(R.integer.single_guide_app_guide_id),
				SetUpsellIntentRequest.UpsellIntentType.UNLIMITED_UPSELL);
		// Finishing right after starting the other app keeps this screenless activity off the back
		// stack.
		finish();
	}

	@Override
	protected boolean shouldShowNavigationDrawer() {
		return false;
	}

	/**
	 * Tells the server what the user is about to buy in the container app, then opens the
	 * container app when installed, else its store link.
	 */
	public static void startContainerUpsell(Activity activity, int guideId, SetUpsellIntentRequest.UpsellIntentType type) {
		User signedInUser = UserAccountManager.getInstance().getSignedInUser();
		// The result of the async call is not awaited here, so the hand-over below runs straight
		// after it; a signed-out user sends a null identity provider.
		ApiManager.getInstance().setUpsellIntentAsync(activity.getApplicationContext(),
				LanguageManager.getInstance().getAppLanguage(), guideId,
				signedInUser != null ? signedInUser.getIdentityProvider() : null, type);

		String containerAppId = activity.getString(R.string.application_id_container_app);
		Intent upsellIntent;
		if (ActivityHelper.isAppInstalled(activity.getApplicationContext(), containerAppId)) {
			upsellIntent = new Intent();
			// Targets a component in the container app under the same class name as this app's
			// Main class.
			upsellIntent.setComponent(new ComponentName(containerAppId, Main.class.getName()));
		} else {
			upsellIntent = ActivityHelper.createExternalUrlIntent(activity.getString(R.string.adeven_miniapp_container_upsell_decoy));
		}
		// The flag is OR-ed in, so flags the URL intent already carries are kept, and the target
		// starts in a new task.
		upsellIntent.setFlags(upsellIntent.getFlags() | Intent.FLAG_ACTIVITY_NEW_TASK);
		activity.startActivity(upsellIntent);
	}
}
