package com.garsavex.account;

/**
 * This is triggered in response to AccountManager.setPassword()
 * It indicates that setting the password has failed.
 */
public final class SetPasswordFailedEvent {
	private final String mErrorMessage;
	private final int mErrorCode;

	/**
	 * The message and the HTTP status come from the failed set-password request.
	 */
	public SetPasswordFailedEvent(String errorMessage, int errorCode) {
		mErrorMessage = errorMessage;
		mErrorCode = errorCode;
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
