package com.garsavex.account;

/**
 * This is triggered in response to AccountManager.setPassword().
 * It indicates that the password has been changed successfully.
 */
public final class SetPasswordSuccessfulEvent {
	private final User mUpdated;

	/**
	 * Carries the user as updated after the password was set.
	 */
	public SetPasswordSuccessfulEvent(User updated) {
		mUpdated = updated;
	}

	public User getUpdated() {
		return mUpdated;
	}
}
