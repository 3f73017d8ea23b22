package com.garsavex.account.google;

import com.garsavex.account.Authenticator;
import com.garsavex.account.IdentityProvider;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * implementation of {@link IdentityProvider} which maintains the user identity and tracking details of
 * google.
 */
public class GoogleIdentityProvider implements IdentityProvider {

    // The unique provider name of google.
    private static final String UNIQUE_PROVIDER_NAME = "google";
    /**
     * The single identity map key under which the id token is stored.
     */
    private static final String KEY_TOKEN = "token";

    // The identity data which identifies this user uniquely on google services.
    private Map<String, String> mUnmodifiableIdentityDataMap;

    /**
     * Creates the identifying data which the user uses on google services.
     *
     * @param idToken the google id token.
     */
    public GoogleIdentityProvider(String idToken) {

        // The map always holds exactly one entry, so capacity 1 is enough.
        Map<String, String> identityDataMap = new HashMap<>(1);
        // The id token may be null, since account.getIdToken() is passed through without a check.
        identityDataMap.put(KEY_TOKEN, idToken);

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
        // Uses the default request code; callers needing another code must construct
        // GoogleAuthenticator themselves.
        return new GoogleAuthenticator();
    }

}
