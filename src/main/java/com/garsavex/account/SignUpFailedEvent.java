package com.garsavex.account;

/**
 * This is triggered in response to AccountManager.signUp().
 * It indicates that the sign-up has failed.
 */
public final class SignUpFailedEvent {
	private final long mUserId;
	private final String mErrorMessage;
	private final int mErrorCode;

	/**
	 * Carries the user id together with the server's error for the failed sign-up.
	 */
	public SignUpFailedEvent(long userId, String errorMessage, int errorCode) {
		mUserId = userId;
		mErrorMessage = errorMessage;
		mErrorCode = errorCode;
	}

	public long getUserId() {
		return mUserId;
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
}
