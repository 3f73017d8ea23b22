package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.account.UserDevice;
import com.garsavex.models.Language;
import com.garsavex.network.TextBody;
import com.garsavex.network.TwHttpResponse;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * API call for deactivating a device of a user.
 * see the javadoc in:
 * {@link DeactivateDeviceResponse}
 */
public class DeactivateDeviceRequest extends ApiRequest<DeactivateDeviceResponse> {

    /**
     * Creates a new request for deactivating a device.
     *
     * @param userId The users ID.
     * @param password The users password, sent as code if not blank.
     * @param device The device to deactivate.
     * @param ctx The context.
     * @param language The user's language.
     */
    public DeactivateDeviceRequest(long userId, String password, UserDevice device, Context ctx, Language language) {
        super(ctx, language);

        Map<String, Object> params = new HashMap<>();
        params.put("user_id", userId);
        // The code is only sent when the password contains something other than whitespace, but
        // the untrimmed value is what gets sent.
        if (password != null && !password.trim().isEmpty())
            params.put("code", password);
        // The device must not be null, since its id is read unconditionally.
        params.put("mobile_device_id", device.getId());

        setRequestBody(TextBody.formBody(params));
    }

    @NotNull
    @Override
    public DeactivateDeviceResponse buildResponse(@Nullable TwHttpResponse httpResponse, @Nullable Exception error) {
        return new DeactivateDeviceResponse(this, httpResponse, error);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_deactivate_device;
    }

    @NotNull
    @Override
    protected String getHttpMethod() {
        return "POST";
    }

}
