package com.garsavex.account;

/**
 * This is triggered in response to AccountManager.signOut(). It
 * indicates that the sign out has failed.
 */
public final class SignOutFailedEvent {
	private final String mErrorMessage;
	private final int mErrorCode;

	/**
	 * The message and the HTTP status come from the failed sign-out request.
	 */
	public SignOutFailedEvent(String errorMessage, int errorCode) {
		super();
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
