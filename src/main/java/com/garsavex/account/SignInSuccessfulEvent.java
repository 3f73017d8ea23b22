package com.garsavex.account;

/**
 * This is triggered in response to AccountManager.signIn(), and
 * additionally AccountManager.signInSilently() when it succeeds.  It
 * indicates that the sign-in has succeeded.
 */
public final class SignInSuccessfulEvent {
	private final User mUser;

	/**
	 * Carries the signed-in user for both the interactive and the silent sign-in paths.
	 */
	public SignInSuccessfulEvent(User user) {
		mUser = user;
	}

	public User getUser() {
		return mUser;
	}
}
