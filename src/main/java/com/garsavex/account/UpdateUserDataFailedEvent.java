package com.garsavex.account;

/**
 * This is triggered in response to AccountManager.updateUserData().
 * It indicates that the user data was not successfully updated.
 */
public final class UpdateUserDataFailedEvent {
	private final UserData mUpdatedUserData;
	private final String mRequestCode;
	private final String mErrorMessage;
	private final int mErrorCode;

	/**
	 * Keeps the data that was rejected, so the caller can retry or restore it; the request code
	 * may be null.
	 */
	public UpdateUserDataFailedEvent(UserData updatedUserData,
									 String requestCode,
									 String errorMessage,
									 int errorCode) {
		mUpdatedUserData = updatedUserData;
		mRequestCode = requestCode;
		mErrorMessage = errorMessage;
		mErrorCode = errorCode;
	}

	/**
	 * This contains the requested updated data.
	 */
	public UserData getUpdatedUserData() {
		return mUpdatedUserData;
	}

	/**
	 * This contains an optional request code that was specified when
	 * calling AccountManager.updateUserData().
	 */
	public String getRequestCode() {
		return mRequestCode;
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
