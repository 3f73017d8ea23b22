package com.garsavex.account;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This is triggered in response to AccountManager.signIn(), This
 * indicates that the sign-in has failed.
 */
public final class SignInFailedEvent {
	private final long mUserId;
	private final String mErrorMessage;
	private final String mCode;
	private final List<UserDevice> mDevices;
	private final int mErrorCode;
	private final int mActiveDeviceLimit;

	/**
	 * A null device list is turned into an empty list, so getImmutableDeviceList never returns
	 * null.
	 */
	public SignInFailedEvent(String errorMessage,
							 int errorCode,
							 long userId,
							 String code,
							 List<UserDevice> devices,
							 int activeDeviceLimit) {
		mErrorMessage = errorMessage;
		mErrorCode = errorCode;
		mUserId = userId;
		mCode = code;
		mActiveDeviceLimit = activeDeviceLimit;

		// The list is copied before it is wrapped, so later changes to the caller's list do not
		// show up in this event.
		mDevices = (devices != null)
				 ? Collections.unmodifiableList(new ArrayList<>(devices))
				 : Collections.<UserDevice>emptyList();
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

	public long getUserId() {
		return mUserId;
	}

	public String getCode() {
		return mCode;
	}

	/**
	 * This contains a list of devices that the user has already
	 * activated. It is provided when the user has reached their
	 * device limit and the API asks them to deactivate some devices
	 * before activating new ones.
	 */
	public List<UserDevice> getImmutableDeviceList() {
		return mDevices;
	}

	/**
	 * This contains the maximum number of devices the user can
	 * activate.
	 */
	public int getActiveDeviceLimit() {
		return mActiveDeviceLimit;
	}
}
