/*
 * Builds developer-option requests that ask the server to perform one Action, chosen through a URL
 * suffix passed to the base constructor. Each request carries the device's ua_hash, the market id
 * resource and a fixed app identifier as query parameters. The setters add the extra parameter an
 * action needs, such as a template id, SSC id or user id. Replies are wrapped in
 * DeveloperOptionsResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Request to developer options.
 */
public class DeveloperOptionsRequest extends ApiRequest<DeveloperOptionsResponse> {

    public enum Action {
        SEND_PUSH_NOTIFICATION("send_push_notification"),
        RESET_DEVICE(          "reset_device"),
        SET_LAST_VISITED_SSC_ID("set_last_visited_ssc_id"),
        UNLINK_MOBILE_SALES(   "unlink_mobile_sales"),
        WIPE_USER(             "wipe_user");

        /**
         * Server-side name of the action; getUrlSuffix appends a slash, e.g. WIPE_USER gives
         * "wipe_user/".
         */
        private String mValue;

        Action(String value) {
            mValue = value;
        }

        private String getUrlSuffix() {
            return mValue + "/";
        }
    }

    private static final long serialVersionUID = 525227861383522901L;

    /**
     * Creates a new request.
     *
     * @param ctx The Context
     * @param language The user's language
     * @param action the action which the server should perform
     */
    public DeveloperOptionsRequest(Context ctx, Language language, Action action) {
        // The action selects the endpoint path through its suffix.
        super(ctx, language, action.getUrlSuffix());

        addQueryParam("ua_hash", DeviceInfo.getInstance().getUaHash());
        addQueryParam("market_id", ctx.getResources().getInteger(R.integer.market_id));
        addQueryParam("app_identifier", "com.garsavex");
    }

    /**
     * No check ties a setter to an action; each setter just adds one more query parameter.
     */
    public void setPushNotificationTemplate(String templateId) {
        addQueryParam("push_notification_template", templateId);
    }

    public void setSscId(int sscId) {
        addQueryParam("ssc_id", sscId);
    }

    public void setUserId(long userId) {
        addQueryParam("user_id", userId);
    }

    @NotNull
    @Override
    public DeveloperOptionsResponse buildResponse(@Nullable TwHttpResponse httpResponse, @Nullable Exception error) {
        return new DeveloperOptionsResponse(this, httpResponse, error);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_developer_options;
    }
}
