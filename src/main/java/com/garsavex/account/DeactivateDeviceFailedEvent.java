package com.garsavex.account;

/**
 * This indicates that deactivating a device has failed.
 */
public final class DeactivateDeviceFailedEvent {
	private final int mErrorCode;
	private final String mErrorMessage;

	/**
	 * The message comes before the code in the parameters, even though the fields are declared in
	 * the opposite order.
	 */
	public DeactivateDeviceFailedEvent(String errorMessage, int errorCode) {
		mErrorCode = errorCode;
		mErrorMessage = errorMessage;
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
