package com.garsavex.account;

/**
 * This is triggered in response to AccountManager.sendChangePassword().
 * It indicates that the password has been changed successfully.
 */
public final class ChangePasswordSuccessfulEvent {
	private final User mUpdated;

	/**
	 * Carries the user as updated after the password change.
	 */
	public ChangePasswordSuccessfulEvent(User updated) {
		mUpdated = updated;
	}

	public User getUpdated() {
		return mUpdated;
	}
}
