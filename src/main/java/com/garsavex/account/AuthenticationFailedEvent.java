package com.garsavex.account;

/**
 * Indicates that the user could not be signed in or out.
 */
public final class AuthenticationFailedEvent {
	private final boolean mCanceled;

	/**
	 * Pass true only when the session was actively canceled, not when it failed for any other
	 * reason.
	 */
	public AuthenticationFailedEvent(boolean canceled) {
		mCanceled = canceled;
	}

	/**
	 * @return Whether the authentication session was actively canceled,
	 *         for example by the user pressing the back button during
	 *         an authentication dialog.
	 */
	public boolean isCanceled() {
		return mCanceled;
	}
}
