/*
 * Holds a password as the only entry of a read-only identity data map, reports the fixed provider
 * name "garsavex", and builds a GarsavexAuthenticator from the stored password. The provider and
 * the authenticator therefore create each other around the same password.
 */
package com.garsavex.account.garsavex;

import com.garsavex.account.Authenticator;
import com.garsavex.account.IdentityProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * {@link IdentityProvider} for garsavex password sign-in.
 */
public class GarsavexIdentityProvider implements IdentityProvider {

    public static final String UNIQUE_PROVIDER_NAME = "garsavex";

    private static final String KEY_PASSWORD = "password";

    private final Map<String, String> mUnmodifiableIdentityDataMap;

    /**
     * Public constructor.
     *
     * @param password the garsavex password
     */
    public GarsavexIdentityProvider(String password) {
        Map<String, String> identityDataMap = new HashMap<String, String>(1);
        identityDataMap.put(KEY_PASSWORD, password);
        // The unmodifiable view blocks changes through the returned map, and the backing HashMap
        // is never handed out, so the contents stay as built.
        mUnmodifiableIdentityDataMap = Collections.unmodifiableMap(identityDataMap);
    }

    @Override
    public Map<String, String> getUnmodifiableIdentityDataMap() {
        return mUnmodifiableIdentityDataMap;
    }

    @Override
    public Authenticator newAuthenticator() {
        return new GarsavexAuthenticator(getPassword());
    }

    public String getPassword() {
        // Read back from the map, so this returns null if the constructor was given null.
        return mUnmodifiableIdentityDataMap.get(KEY_PASSWORD);
    }

    @Override
    public String getUniqueProviderName() {
        return UNIQUE_PROVIDER_NAME;
    }
}
