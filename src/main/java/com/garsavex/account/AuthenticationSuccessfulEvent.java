/*
 * Event carrying the IdentityProvider through which a user was successfully authenticated.
 */
package com.garsavex.account;

public final class AuthenticationSuccessfulEvent {
	private final IdentityProvider mProvider;

	public AuthenticationSuccessfulEvent(IdentityProvider provider) {
		mProvider = provider;
	}

	public IdentityProvider getProvider() {
		return mProvider;
	}
}
