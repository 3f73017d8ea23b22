package com.garsavex.account.facebook;

import com.garsavex.account.Authenticator;
import com.garsavex.account.IdentityProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * implementation of {@link IdentityProvider} which maintains the user identity and tracking details of
 * facebook.
 */
public class FacebookIdentityProvider implements IdentityProvider {

    /**
     * This name identifies the provider to callers of getUniqueProviderName and must stay distinct
     * from other providers such as google.
     */
    private static final String UNIQUE_PROVIDER_NAME = "facebook";
    private static final String KEY_TOKEN = "token";

    // The identity data which identifies this user uniquely on facebook.
    private Map<String, String> mUnmodifiableIdentityDataMap;

    /**
     * Creates the identifying data which the user uses on facebook.
     *
     * @param token the facebook access token.
     */
    public FacebookIdentityProvider(String token) {
        // The map always holds exactly one entry, so capacity 1 is enough.
        Map<String, String> identityDataMap = new HashMap<>(1);
        identityDataMap.put(KEY_TOKEN, token);

        // The view is the only reference kept, so callers of getUnmodifiableIdentityDataMap cannot
        // change the token.
        mUnmodifiableIdentityDataMap = Collections.unmodifiableMap(identityDataMap);
    }

    @Override
    public String getUniqueProviderName() {
        return UNIQUE_PROVIDER_NAME;
    }

    @Override
    public Map<String, String> getUnmodifiableIdentityDataMap() {
        return mUnmodifiableIdentityDataMap;
    }

    @Override
    public Authenticator newAuthenticator() {
        // Each call returns a fresh authenticator with its own callback manager; no state is
        // shared with the one that created this provider.
        return new FacebookAuthenticator();
    }

    /**
     * The facebook access token of the user.
     *
     * @return the access token.
     */
    public String getToken() {
        return mUnmodifiableIdentityDataMap.get(KEY_TOKEN);
    }
}
