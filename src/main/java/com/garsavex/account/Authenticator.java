package com.garsavex.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import java.io.Serializable;

/**
 * Implementations of this interface handle authentication and session
 * management. A global instance can be retrieved from the currently
 * active IdentityProvider by using IdentityProviderManager.
 */
public interface Authenticator extends Serializable {

	/**
	 * Implementations may ignore the activity, which is why the unused-parameter warning is
	 * suppressed.
	 */
	@SuppressWarnings("UnusedParameters")
	void authenticateForSignIn(Activity activity);

	/**
	 * Attempts to sign in without showing any UI.
	 */
	void authenticateForSignInSilently(Context context);

	@SuppressWarnings("UnusedParameters")
	void authenticateForSignIn(Fragment fragment);

	void invalidateSession(Context context);

	/**
	 * Activities forward their results here so the authenticator can finish a sign-in flow.
	 */
	@SuppressWarnings("UnusedParameters")
	void onActivityResult(int requestCode, int resultCode, Intent data);
}
