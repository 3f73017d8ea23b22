package com.garsavex.account;

/**
 * This is triggered in response to AccountManager.refreshDeviceList().
 * It indicates that the device list has been refreshed successfully
 */
public final class RefreshDeviceListSuccessfulEvent {
	private final User mUser;

	/**
	 * The user whose device list has just been refreshed.
	 */
	public RefreshDeviceListSuccessfulEvent(User user) {
		mUser = user;
	}

	public User getUser() {
		return mUser;
	}
}
