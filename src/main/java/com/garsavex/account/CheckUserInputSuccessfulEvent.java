/*
 * Immutable EventBus message that UserAccountManager.checkUserInputAsync posts when the server
 * accepts the input. It hands back the user id, username and password exactly as they were sent,
 * with no copy or change.
 */
package com.garsavex.account;

/**
 * This is triggered in response to AccountManager.checkUserInput().
 * It indicates that the input has been found to be valid.
 */
public final class CheckUserInputSuccessfulEvent {
	private final long mUserId;
	private final String mUsername;
	private final String mPassword;

	/**
	 * Carries back the id, username and password that were checked, so the caller can match the
	 * answer to its current input.
	 */
	public CheckUserInputSuccessfulEvent(long userId, String username, String password) {
		mUserId = userId;
		mUsername = username;
		mPassword = password;
	}

	public long getUserId() {
		return mUserId;
	}

	public String getUsername() {
		return mUsername;
	}

	public String getPassword() {
		return mPassword;
	}
}
