/*
 * Builds a sign-in request that posts a form body assembled from an identity provider's data,
 * optional email, location and country code, and several flags, and wraps the reply in a
 * SignInResponse.
 */
package com.garsavex.network.api;

import android.content.Context;
import android.location.Location;
import android.text.TextUtils;

import com.garsavex.R;
import com.garsavex.account.IdentityProvider;
import com.garsavex.models.Language;
import com.garsavex.network.TextBody;
import com.garsavex.network.TwHttpResponse;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SignInRequest extends ApiRequest<SignInResponse> {
	
	public SignInRequest(IdentityProvider identityProvider, String email, Location location, String countryCode,
			boolean interactive, boolean noCreate, Boolean newsletter, Language lang, Context context) {
		super(context, lang);
		
		Map<String, Object> signInData = new HashMap<>();
		
		// Email and country code are sent only when non-empty, and coordinates only when a
		// location is given.
		if (!TextUtils.isEmpty(email)) {
			signInData.put("email", email);
		}
		
		// identityProvider must be non-null since it is dereferenced here.
		signInData.put("provider", identityProvider.getUniqueProviderName());

		Set<Map.Entry<String, String>> identityData = identityProvider.getUnmodifiableIdentityDataMap().entrySet();

		// Identity data entries are added last so they take precedence over "no_create"
		signInData.put("no_create", noCreate ? "1" : "0");

		for (Map.Entry<String, String> entry : identityData) {
			signInData.put(entry.getKey(), entry.getValue());
		}
		
		if (location != null) {
			signInData.put("latitude", location.getLatitude());
			signInData.put("longitude", location.getLongitude());
		}
		
		if (!TextUtils.isEmpty(countryCode)) {
			signInData.put("country_code", countryCode);
		}
		
		// Newsletter is tri-state: null omits the field, otherwise it is sent as 1 or 0, while
		// interactive is always sent.
		if (newsletter != null) {
			signInData.put("newsletter", newsletter ? 1 : 0);
		}

		signInData.put("interactive", interactive ? 1 : 0);

		setRequestBody(TextBody.formBody(signInData));
	}
	
	@NotNull
	@Override
	protected String getHttpMethod() {
		return "POST";
	}
	
	@NotNull
	@Override
	public SignInResponse buildResponse(@Nullable TwHttpResponse response, @Nullable Exception exception) {
		return new SignInResponse(this, response, exception);
	}
	
	/**
	 * Resource ID of the string that names this API method.
	 */
	@Override
	protected int getMethodNameResourceId() {
		return R.string.network_api_user_mgmt_sign_in;
	}
}
