package com.garsavex.account;

/**
 * This is triggered in response to AccountManager.refreshUserData().
 * It indicates that the user data was not refreshed successfully.
 */
public final class RefreshUserDataFailedEvent {
	private final String mErrorMessage;
	private final int mErrorCode;

	/**
	 * The message and the HTTP status are taken from the failed user data refresh.
	 */
	public RefreshUserDataFailedEvent(String errorMessage, int errorCode) {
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
