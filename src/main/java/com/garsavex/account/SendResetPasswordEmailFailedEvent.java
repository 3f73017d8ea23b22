package com.garsavex.account;

/**
 * This is triggered in response to AccountManager.sendResetPasswordEmail().
 * It indicates that the reset password email could not be sent.
 */
public final class SendResetPasswordEmailFailedEvent {
	private final String mErrorMessage;
	private final int mErrorCode;

	/**
	 * The message and the HTTP status come from the failed request to send the email.
	 */
	public SendResetPasswordEmailFailedEvent(String errorMessage, int errorCode) {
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
