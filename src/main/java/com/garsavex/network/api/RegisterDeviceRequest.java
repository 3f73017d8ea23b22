/*
 * Builds the device-registration API call from the cloud-messaging key, the notification platform
 * and facts about the device, and pairs it with RegisterDeviceResponse for the reply. The
 * constructor puts every parameter into the query string, so an instance is complete once built.
 * buildResponse and getMethodNameResourceId are the hooks this class supplies to the ApiRequest
 * machinery.
 */
package com.garsavex.network.api;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;
import com.garsavex.notification.TwNotificationManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RegisterDeviceRequest extends AbstractDeviceInfoRequest<RegisterDeviceResponse> {

    private static final long serialVersionUID = 2015442189180514164L;

    /**
     * New RegisterDeviceRequest
     *
     * @param deviceKey    Cloud-Messaging DeviceKey, may be null
     * @param platformId   notification platform id
     * @param invalidUAHash ua hash to be marked as invalid, may be null or empty
     * @param context  Context
     * @param language     Language
     */
    @SuppressLint("HardwareIds")
    public RegisterDeviceRequest(String deviceKey,
                                 int platformId,
                                 String invalidUAHash,
                                 Context context,
                                 Language language) {
        super(context, language, null);

        // The platform id is always sent. The device key and the invalid UA hash are sent only
        // when present, and an empty hash counts as absent.
        addQueryParam("mobile_notification_platform_id", platformId);
        if (null != deviceKey) {
            addQueryParam("device_key", deviceKey);
        }
        if (null != invalidUAHash && !invalidUAHash.isEmpty()) {
            addQueryParam("invalid_ua_hash", invalidUAHash);
        }
        addQueryParam("market_id", context.getResources().getInteger(R.integer.market_id));
        addQueryParam("app_identifier", "com.garsavex");
        addQueryParam("language", language.toString());
        addQueryParam("device_os_version", Build.VERSION.RELEASE);
        addQueryParam("device_model", android.os.Build.MODEL);
        addQueryParam("app_version", "6.13.5");
        // ANDROID_ID is read straight from secure settings, which is why the constructor
        // suppresses the HardwareIds lint.
        addQueryParam("android_id", Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
        // The flag is inverted: 1 means notifications are disabled and 0 means they are enabled.
        addQueryParam("push_notification_disabled", TwNotificationManager.areNotificationsEnabled() ? 0 : 1);
    }

    @Override
    @NotNull
    public RegisterDeviceResponse buildResponse(@Nullable TwHttpResponse response, @Nullable Exception innerException) {
        // Wraps whatever the transport returned, either argument possibly null, in the matching
        // response type.
        return new RegisterDeviceResponse(this, response, innerException);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_register_device;
    }
}
