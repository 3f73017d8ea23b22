/*
 * POST API request that links a mobile sale to a guide. It sends a form body with the guide id, an
 * optional mobile sale id and an hmac built with SHA-256, and LinkMobileSaleResponse parses the
 * reply.
 */
package com.garsavex.network;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.api.ApiManager;
import com.garsavex.helpers.StringUtils;
import com.garsavex.models.Language;
import com.garsavex.network.api.ApiRequest;

import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinkMobileSaleRequest extends ApiRequest<LinkMobileSaleResponse> {
    public LinkMobileSaleRequest(int guideId, long mobileSaleId,
                                 long linkedUserId,
                                 Context context, Language language) {
        super(context, language);
        // Sized for at most three keys: guide_id, mobile_sale_id and hmac.
        final Map<String, Object> paramMap = new HashMap<>(3);
        paramMap.put("guide_id", guideId);
        // An id of zero or below is left out of the form entirely.
        if (mobileSaleId > 0) {
            paramMap.put("mobile_sale_id", mobileSaleId);
        }
        final ApiManager apiManager = ApiManager.getInstance();
        try {
            // linkedUserId enters only the hash, never the form, and a non-positive id adds an
            // empty string. Example: guideId 42, linkedUserId 0 and mobileSaleId 7 hash the text
            // getAss() + "42" + "7".
            final String hmac = StringUtils.sha256_base64(
                    apiManager.getAss() +
                    guideId +
                    (linkedUserId > 0 ? linkedUserId : "") +
                    (mobileSaleId > 0 ? mobileSaleId : "") );
            paramMap.put("hmac", hmac);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
            // Rethrown unchecked, so the constructor fails instead of building a request without
            // an hmac.
            throw new IllegalStateException("Could not generate hmac!", e);
        }
        setRequestBody(TextBody.formBody(paramMap));
    }


    @NotNull
    @Override
    public LinkMobileSaleResponse buildResponse(@Nullable TwHttpResponse httpResponse, @Nullable Exception e) {
        return new LinkMobileSaleResponse(this, httpResponse, e);
    }

    @NotNull
    @Override
    protected String getHttpMethod() {
        return "POST";
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_tripcloud_link_mobile_sale;
    }

}
