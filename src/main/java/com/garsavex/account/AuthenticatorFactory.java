package com.garsavex.account;

import com.garsavex.account.facebook.FacebookIdentityProvider;
import com.garsavex.account.google.GoogleIdentityProvider;
import com.garsavex.account.garsavex.GarsavexIdentityProvider;

import java.util.Arrays;
import java.util.List;

/**
 * This class is the single point where references to actual
 * authenticator implementations need to be changed when new ones are
 * added.
 */
public final class AuthenticatorFactory {
	/**
	 * One prototype of each provider, used only for name matching and authenticator creation, so
	 * their constructor argument is empty.
	 */
	private static final List<IdentityProvider> PROVIDERS
			= Arrays.asList(new GarsavexIdentityProvider(""),
						    new FacebookIdentityProvider(""),
						    new GoogleIdentityProvider(""));

	/**
	 * Returns null for a null or empty name and for a name that no provider matches; callers must
	 * handle null.
	 */
	public static Authenticator newAuthenticator(String uniqueProviderName) {
		if ((uniqueProviderName == null) || uniqueProviderName.isEmpty()) {
			return null;
		}

		for (IdentityProvider provider : PROVIDERS) {
			if (provider.getUniqueProviderName().equals(uniqueProviderName)) {
				return provider.newAuthenticator();
			}
		}
		return null;
	}
}
