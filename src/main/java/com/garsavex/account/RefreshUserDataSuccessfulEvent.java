package com.garsavex.account;

/**
 * This is triggered in response to AccountManager.refreshUserData().
 * It indicates that the user data has been refreshed successfully.
 */
public final class RefreshUserDataSuccessfulEvent {
	private final User mUser;

	/**
	 * Carries the user with the freshly loaded data.
	 */
	public RefreshUserDataSuccessfulEvent(User user) {
		mUser = user;
	}

	public User getUser() {
		return mUser;
	}
}
