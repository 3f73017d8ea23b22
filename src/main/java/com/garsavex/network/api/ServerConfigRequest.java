/*
 * Fetches the server configuration, sending the device UA hash under the key idfa, a fixed
 * reset_upsell_intent of 1 and the app version string as query parameters. ServerConfigResponse
 * parses the reply through buildResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerConfigRequest extends ApiRequest<ServerConfigResponse> {

    private static final long serialVersionUID = 525227861383522901L;

    public ServerConfigRequest(Context context, Language language) {
        super(context, language);

        // The value is the UA hash from DeviceInfo, even though the parameter is named idfa.
        addQueryParam("idfa", DeviceInfo.getInstance().getUaHash());
        addQueryParam("reset_upsell_intent", 1);
        addQueryParam("app_version", "6.13.5");
    }

    @Override
    @NotNull
    public ServerConfigResponse buildResponse(@Nullable TwHttpResponse response, @Nullable Exception innerException) {
        return new ServerConfigResponse(this, response, innerException);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_server_config;
    }
}
