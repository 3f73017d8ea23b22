/*
 * Hosts SilentSignInFailedFragment full screen, without the navigation drawer or its toggle. The
 * launching intent's extras become the fragment's arguments unchanged. The two newIntent builders
 * put those extras under the fragment's keys: one with only the API response code, the other with
 * the data needed for the device-limit case.
 */
package com.garsavex.activities.account;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.account.UserDevice;
import com.garsavex.activities.AbstractFragmentActivity;
import com.garsavex.helpers.TwLog;

import java.util.ArrayList;
import java.util.List;

public class SilentSignInFailedActivity extends AbstractFragmentActivity {

	@Override
	protected boolean shouldShowNavigationDrawer() {
		return false;
	}

	@Override
	protected boolean shouldShowDrawerToggle() {
		return false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.common_fragment_container_layout);

		FragmentManager fm = getSupportFragmentManager();
		Class<?> fragmentClass = SilentSignInFailedFragment.class;
		String fragmentClassName = fragmentClass.getSimpleName();
		// The tag is the fragment's simple class name. When the activity is re-created, the
		// fragment the FragmentManager restored is found and reused instead of a second copy being
		// added.
		Fragment fragment = fm.findFragmentByTag(fragmentClassName);

		if (fragment == null) {
			try {
				// Instantiation goes through the fragment's no-argument constructor; if it fails,
				// the error is logged and no fragment is added, so the container stays empty.
				Object object = fragmentClass.newInstance();
				fragment = (Fragment) object;
				// The fragment's parseArguments reads these extras as its arguments.
				fragment.setArguments(getIntent().getExtras());
				fm.beginTransaction().add(R.id.FragmentActivity_FragmentContainer, fragment, fragmentClassName).commit();
				// Runs the add right away instead of waiting for the next scheduled pass.
				fm.executePendingTransactions();
			} catch (InstantiationException e) {
				TwLog.v(getClass(), "Failed to instantiate fragment, constructor not accessible!");
				e.printStackTrace();
			} catch (IllegalAccessException e) {
				TwLog.v(getClass(), "Failed to instantiate fragment, method or field not accessible!");
				e.printStackTrace();
			}
		}
	}

	/**
	 * Carries only the response code. That is enough for code 1005; for 1009 the fragment finds no
	 * user ID and finishes, so that case needs the longer overload.
	 */
	public static Intent newIntent(final int apiResponseCode, Context context) {
		Intent intent = new Intent(context, SilentSignInFailedActivity.class);

		intent.putExtra(SilentSignInFailedFragment.KEY_API_RESPONSE_CODE, apiResponseCode);

		return intent;
	}

	public static Intent newIntent(
			final int apiResponseCode,
			final long userId,
			final String verificationCode,
			final IdentityProvider userIdentityProvider,
			final String userEmail,
			final List<UserDevice> devices,
			final int activeDeviceLimit,
			Context context
	) {
		Intent intent = newIntent(apiResponseCode, context);

		intent.putExtra(SilentSignInFailedFragment.KEY_USER_ID, userId);
		intent.putExtra(SilentSignInFailedFragment.KEY_VERIFICATION_CODE, verificationCode);
		// The fragment reads this back with getSerializable and finishes if it is null.
		intent.putExtra(SilentSignInFailedFragment.KEY_USER_IDENTITY_PROVIDER, userIdentityProvider);
		intent.putExtra(SilentSignInFailedFragment.KEY_USER_EMAIL, userEmail);
		// Copied into an ArrayList because the fragment casts the extra back to ArrayList; devices
		// must not be null.
		intent.putExtra(SilentSignInFailedFragment.KEY_DEVICES, new ArrayList<>(devices));
		intent.putExtra(SilentSignInFailedFragment.KEY_ACTIVE_DEVICE_LIMIT, activeDeviceLimit);

		return intent;
	}

}
