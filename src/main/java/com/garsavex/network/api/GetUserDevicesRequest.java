/*
 * Requests the device list, sending the current device's UA hash from the DeviceInfo singleton, a
 * fixed app identifier and the market ID from an integer resource as query parameters. The XML
 * reply is parsed by GetUserDevicesResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GetUserDevicesRequest extends ApiRequest<GetUserDevicesResponse> {

    public GetUserDevicesRequest(Context context, Language language) {
        super(context, language);
        String deviceuaHash = DeviceInfo.getInstance().getUaHash();

        addQueryParam("app_identifier", "com.garsavex");
        addQueryParam("ua_hash", deviceuaHash);
        addQueryParam("market_id", context.getResources().getInteger(R.integer.market_id));
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_user_mgmt_get_devices;
    }

    @NotNull
    @Override
    public GetUserDevicesResponse buildResponse(@Nullable TwHttpResponse response, @Nullable Exception exception) {
        return new GetUserDevicesResponse(this, response, exception);
    }

}
