/*
 * Builds a form-encoded POST that signs a user up with the server. The Builder collects the user
 * id, code and identity provider, plus an optional username, location and country. build() hands
 * these to the private constructor, which validates them and packs them into a map that
 * TextBody.formBody turns into the body.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.models.Language;
import com.garsavex.network.TextBody;
import com.garsavex.network.TwHttpResponse;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignUpRequest extends ApiRequest<SignUpResponse> {

    private SignUpRequest(long userId, String code, String username, Location location, String countryIso,
                          IdentityProvider provider, Context context, Language language) {
        super(context, language);
        Map<String, Object> params = new HashMap<>();

        // These checks run before any parameter is stored. An unset user id (the Builder default
        // is 0) or a null code raises IllegalStateException, and a missing provider raises
        // IllegalArgumentException.
        if (userId <= 0) throw new IllegalStateException("User ID must be greater than 0!");
        if (code == null) throw new IllegalStateException("Code must not be null!");
        if (provider == null) throw new IllegalArgumentException("IdentityProvider must not be null!");

        params.put("user_id", userId);
        params.put("code", code);

        params.put("provider", provider.getUniqueProviderName());

        // Identity data keys are copied in after user_id, code and provider, so a key with the
        // same name replaces those values. username, latitude, longitude and country_code are put
        // later and would in turn replace identity entries with those names.
        for (Map.Entry<String, String> entry : provider.getUnmodifiableIdentityDataMap().entrySet()) {
            params.put(entry.getKey(), entry.getValue());
        }

        if (username != null) {
            params.put("username", username);
        }

        if (location != null) {
            // Coordinates are stored as doubles, and both are skipped together when no Location is
            // given.
            params.put("latitude", location.getLatitude());
            params.put("longitude", location.getLongitude());
        }

        if (countryIso != null) {
            params.put("country_code", countryIso);
        }

        setRequestBody(TextBody.formBody(params));
    }

    @NotNull
    @Override
    public SignUpResponse buildResponse(@Nullable TwHttpResponse response, @Nullable Exception exception) {
        return new SignUpResponse(this, response, exception);
    }

    @Override
    @NotNull
    protected String getHttpMethod() {
        return "POST";
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_sign_up;
    }

    /**
     * Mutable collector. The setters return void, so calls cannot be chained, and every build()
     * call creates a new request that the constructor validates.
     */
    public static class Builder {
        private long mUserId;
        private String mCode;

        private IdentityProvider mProvider;
        private String mUsername;
        private Location mLocation;
        private String mCountryIso;

        private Context context;
        private Language language;

        public Builder(Context context, Language language) {
            this.context = context;
            this.language = language;
        }

        public void setUserId(long id) {
            mUserId = id;
        }

        public void setCode(String code) {
            mCode = code;
        }

        public void setUsername(String username) {
            mUsername = username;
        }

        public void setLocation(Location location) {
            mLocation = location;
        }

        public void setCountryIso(String countryIso) {
            mCountryIso = countryIso;
        }

        public void setProvider(IdentityProvider provider) {
            mProvider = provider;
        }

        public SignUpRequest build() {
            return new SignUpRequest(mUserId, mCode, mUsername, mLocation, mCountryIso, mProvider, context, language);
        }
    }
}
