package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VerifyCodeRequest
extends ApiRequest<VerifyCodeResponse> {

    /**
     * Creates a new request for the user management service, verify code method.
     *
     * @param code       The code.
     * @param countryIso The country iso code, may be null.
     * @param language   The <code>Language</code> to use at least for http request resource string retrieval.
     * @param context    The <code>Context</code>.
     */
    public VerifyCodeRequest(String code, String countryIso, Language language, Context context) {
        super(context, language);
        // The code is always added, even when null; the country is added only when given.
        addQueryParam("code", code);
        if (countryIso != null) {
            addQueryParam("country_iso", countryIso);
        }
    } //VerifyCodeRequest


    @Override
    @NotNull
    public VerifyCodeResponse buildResponse(@Nullable TwHttpResponse httpResponse, @Nullable Exception exception) {
        return new VerifyCodeResponse(this, httpResponse, exception);
    } //buildResponse


    @Override
    protected int getMethodNameResourceId() {
        // This resource id names the verify code method; the request keeps the default HTTP method
        // of the base class.
        return R.string.network_api_user_mgmt_verify_code;
    } //getMethodNameResourceId
} //VerifyCodeRequest
