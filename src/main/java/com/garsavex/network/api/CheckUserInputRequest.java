/*
 * Builds a POST request that sends a user id, username and password as a form body for the
 * user-input check endpoint. Each value is included only when present.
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

public class CheckUserInputRequest extends ApiRequest<CheckUserInputResponse> {

    public CheckUserInputRequest(long userId,
                                 String username,
                                 String password,
                                 Language lang,
                                 Context context) {
        super(context, lang);
        Map<String, Object> params = new HashMap<>();
        // A user id of 0 or below is treated as absent and left out of the form.
        if (userId > 0) {
            params.put("user_id", userId);
        }
        // A null username or password is left out rather than sent empty; for example, userId 0,
        // username "u1" and password null give a form body holding only username.
        if (username != null) {
            params.put("username", username);
        }
        if (password != null) {
            params.put("password", password);
        }
        setRequestBody(TextBody.formBody(params));
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_check_user_input;
    }

    @NotNull
    @Override
    public CheckUserInputResponse buildResponse(@Nullable TwHttpResponse httpResponse, @Nullable Exception error) {
        return new CheckUserInputResponse(this, httpResponse, error);
    }

    @NotNull
    @Override
    protected String getHttpMethod() {
        // POST is needed because the values travel in the form body set in the constructor.
        return "POST";
    }
}
