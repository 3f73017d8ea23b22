package com.garsavex.account;

/**
 * This is triggered in response to AccountManager.updateUserData().
 * It indicates that the user data has been successfully updated.
 */
public final class UpdateUserDataSuccessfulEvent {
	private final User mUser;
	private final String mRequestCode;

	/**
	 * The request code is passed back unchanged, so callers can match this event to their own
	 * update call.
	 */
	public UpdateUserDataSuccessfulEvent(User user, String requestCode) {
		mUser = user;
		mRequestCode = requestCode;
	}

	public User getUser() {
		return mUser;
	}

	/**
	 * This contains an optional request code that was specified when
	 * calling AccountManager.updateUserData().
	 */
	public String getRequestCode() {
		return mRequestCode;
	}
}
