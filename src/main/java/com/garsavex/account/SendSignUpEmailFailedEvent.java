/*
 * Event holding the error message and error code of a failed sign-up email send. Both fields are
 * set only in the constructor.
 */
package com.garsavex.account;

public final class SendSignUpEmailFailedEvent {
	private String mErrorMessage;
	private int mErrorCode;

	public SendSignUpEmailFailedEvent(String errorMessage, int errorCode) {
		mErrorMessage = errorMessage;
		mErrorCode = errorCode;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
