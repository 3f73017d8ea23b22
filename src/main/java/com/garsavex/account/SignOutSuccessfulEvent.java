package com.garsavex.account;

import androidx.annotation.Nullable;

/**
 * This is triggered in response to AccountManager.signOut(). It
 * indicates that the sign out has succeeded.
 */
public final class SignOutSuccessfulEvent {
	private final boolean mInteractive;
	private final IdentityProvider mProvider;

	/**
	 * The provider may be null, for example when no provider was active at sign-out.
	 */
	public SignOutSuccessfulEvent(boolean interactive, @Nullable IdentityProvider provider) {
		mInteractive = interactive;
		mProvider = provider;
	}

	/**
	 * Listeners must check for null before using the provider.
	 */
	@Nullable
	public IdentityProvider getProvider() {
		return mProvider;
	}

	/**
	 * This indicates whether the sign out was interactive. For
	 * example, if it was invoked by the user pressing the sign out
	 * button as opposed to invoked non-interactively by another
	 * log in/out that needed all the user's current sessions to be
	 * ended.
	 */
	public boolean isInteractive() {
		return mInteractive;
	}
}
