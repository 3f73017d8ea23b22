package com.garsavex.account;

/**
 * This is triggered in response to AccountManager.refreshDeviceList().
 * It indicates that the device list was not refreshed successfully.
 */
public final class RefreshDeviceListFailedEvent {
	private final String mErrorMessage;
	private final int mErrorCode;

	/**
	 * The message and the HTTP status are taken from the failed device list refresh.
	 */
	public RefreshDeviceListFailedEvent(String errorMessage, int errorCode) {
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
