/*
 * Sends a voucher request on behalf of a referrer as a POST whose form body holds only the
 * referrer's address under from_email; no query parameters are added here.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.TextBody;
import com.garsavex.network.TwHttpResponse;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SendVoucherRequest extends ApiRequest<SendVoucherResponse> {

    public SendVoucherRequest(Context context, Language language, String referrerMail) {
        super(context, language);

        Map<String, Object> requestData = new HashMap<>();
        requestData.put("from_email", referrerMail);

        setRequestBody(TextBody.formBody(requestData));
    }

    @Override
    @NotNull
    public SendVoucherResponse buildResponse(@Nullable TwHttpResponse response, @Nullable Exception innerException) {
        // Wraps the reply in SendVoucherResponse, whose handler reads no fields.
        return new SendVoucherResponse(this, response, innerException);
    }

    @NotNull
    @Override
    protected String getHttpMethod() {
        return "POST";
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_send_voucher;
    }
}
