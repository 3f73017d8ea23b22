/*
 * Authenticator that performs no sign-in, session or result handling: each of its five methods
 * only writes an info log line naming the call. Code holding an Authenticator can call any of
 * these methods with no effect beyond that log line.
 */
package com.garsavex.account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.garsavex.helpers.TwLog;

/**
 * This is the default authenticator implementation used when Garsavex
 * Account Management is disabled or when no IdentityProvider is
 * active.
 */
public class NullAuthenticator implements Authenticator {
	@Override
	public void authenticateForSignIn(Activity activity) {
		// getClass() names the runtime class, so a subclass's log lines carry the subclass's name.
		TwLog.i(getClass(), "authenticateForSignIn called.");
	}

	@Override
	public void authenticateForSignIn(Fragment fragment) {
		TwLog.i(getClass(), "authenticateForSignIn called.");
	}

	@Override
	public void authenticateForSignInSilently(Context context) {
		TwLog.i(getClass(), "authenticateForSignInSilently called.");
	}

	@Override
	public void invalidateSession(Context context) {
		TwLog.i(getClass(), "invalidateSession called.");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		TwLog.i(getClass(), "onActivityResult called.");
	}
}
