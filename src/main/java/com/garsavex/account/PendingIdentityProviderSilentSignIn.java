package com.garsavex.account;

import com.garsavex.models.Language;

/**
 * This is a single point where information is collected in order to
 * trigger the right attempt to silently sign in a user to the
 * currently active IdentityProvider at the right time.
 */
public final class PendingIdentityProviderSilentSignIn {
	private final boolean mForceSign;
	private final boolean mIsInForeground;
	private final long mNewLastCheckedSessionTime;
	private final Language mLanguage;

	/**
	 * Bundles everything a deferred silent sign-in needs, so the attempt can be triggered later
	 * with the same state.
	 */
	public PendingIdentityProviderSilentSignIn(boolean forceSign, boolean isInForeground, long newLastCheckedSessionTime, Language language) {
		mForceSign = forceSign;
		mIsInForeground = isInForeground;
		// The session-check time to record once this sign-in is carried out.
		mNewLastCheckedSessionTime = newLastCheckedSessionTime;
		mLanguage = language;
	}

	public boolean isForceSign() {
		return mForceSign;
	}

	public boolean isInForeground() {
		return mIsInForeground;
	}

	public long getNewLastCheckedSessionTime() {
		return mNewLastCheckedSessionTime;
	}

	public Language getLanguage() {
		return mLanguage;
	}
}
