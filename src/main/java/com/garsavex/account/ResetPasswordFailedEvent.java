package com.garsavex.account;

/**
 * This is triggered in response to AccountManager.resetPassword().
 * It indicates that the request failed.
 */
public final class ResetPasswordFailedEvent {
	private final long mUserId;
	private final String mErrorMessage;
	private final int mErrorCode;

	/**
	 * Also carries the user id, so listeners can tell which user's reset failed.
	 */
	public ResetPasswordFailedEvent(long userId, String errorMessage, int errorCode) {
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
