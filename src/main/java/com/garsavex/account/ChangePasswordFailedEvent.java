package com.garsavex.account;

/**
 * This is triggered in response to AccountManager.sendChangePassword().
 * It indicates that changing the password has failed.
 */
public final class ChangePasswordFailedEvent {
	/**
	 * The error message and the HTTP code both come from the failed change-password request.
	 */
	private final String mErrorMessage;
	private final int mErrorCode;

	public ChangePasswordFailedEvent(String errorMessage, int errorCode) {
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
