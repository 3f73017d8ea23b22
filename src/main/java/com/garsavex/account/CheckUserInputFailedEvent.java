package com.garsavex.account;

/**
 * This is triggered in response to AccountManager.checkUserInput().
 * It indicates that the input has been found to be invalid.
 */
public final class CheckUserInputFailedEvent {
	private final String mErrorMessage;
	private final int mErrorCode;
	private final long mUserId;
	private final String mUsername;
	private final String mPassword;

	/**
	 * Carries back the id, username and password that were checked, so the caller can re-show or
	 * retry that input.
	 */
	public CheckUserInputFailedEvent(String errorMessage,
									 int errorCode,
									 long userId,
									 String username,
									 String password) {
		mErrorMessage = errorMessage;
		mErrorCode = errorCode;
		mUserId = userId;
		mUsername = username;
		mPassword = password;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	/**
	 * This contains the HTTP error code returned by the server.
	 */
	public int getErrorCode() {
		return mErrorCode;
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
