package com.garsavex.account;

import java.util.Collections;
import java.util.Map;

/**
 * This is the default identity provider implementation that is used
 * when Garsavex Account Management is disabled or when no
 * IdentityProvider is active.
 */
public final class NullIdentityProvider implements IdentityProvider {
	@Override
	public Map<String,String> getUnmodifiableIdentityDataMap() {
		// Returns an empty immutable map, because a null provider has no identity data.
		return Collections.emptyMap();
	}

	@Override
	public Authenticator newAuthenticator() {
		return new NullAuthenticator();
	}

	@Override
	public String getUniqueProviderName() {
		// The empty name never matches in AuthenticatorFactory, because that method rejects empty
		// names before searching.
		return "";
	}
}
