/*
 * Interface for a sign-in method. UserAccountManager serializes the whole User, provider included,
 * into shared preferences, so an implementation whose fields cannot be serialized makes that store
 * fail and leaves no user saved.
 */
package com.garsavex.account;

import java.io.Serializable;
import java.util.Map;

/**
 * A way of signing in (the own garsavex account, Facebook, Google). It names itself to the server,
 * carries the identity data that the sign-in and sign-up requests send, and makes the
 * {@link Authenticator} that runs its sign-in flow. Serializable, so it can travel in intents and
 * be kept with the signed-in {@link User}.
 */
public interface IdentityProvider extends Serializable {

	/**
	 * The name the server knows this provider by, sent as "provider".
	 */
	String getUniqueProviderName();

	/**
	 * The identity data (e.g. password or token) sent along with the provider name.
	 */
	Map<String, String> getUnmodifiableIdentityDataMap();

	/**
	 * UserAccountManager makes a fresh authenticator for each use, to end a session or to sign in
	 * silently, and keeps none of them.
	 */
	Authenticator newAuthenticator();
}
