/*
 * Builds the download of a guide's sqlite content, using the guide's location ID as the object ID.
 * It sends the mode, the device UA hash, the in-app product ID, the highest supported guide
 * version from a resource, the user ID or "anonymous", and a trip ID when one is set. The binary
 * reply becomes a GuideDownloadResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.account.User;
import com.garsavex.background.Mode;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.DeviceInfo;
import com.garsavex.models.Guide;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GuideDownloadRequest
        extends ApiRequest<GuideDownloadResponse> {

    private static final long serialVersionUID = 405946941719609440L;

    public GuideDownloadRequest(Context context, Guide guide, Mode mode, User user) {
        super(context, guide.getLanguage());
        setObjectId(String.valueOf(guide.getLocationId()));
        addQueryParam("mode", mode.name());
        addQueryParam("ua_hash", DeviceInfo.getInstance().getUaHash());
        addQueryParam("iapp_id", guide.getInAppProductId());
        addQueryParam("max_guide_version_supported", context.getResources().getInteger(R.integer.max_guide_version_supported));
        // A null user is sent as the literal "anonymous" instead of an ID.
        addQueryParam("user", user != null ? String.valueOf(user.getId()) : "anonymous");
        addHeader("Content-Type", "application/x-sqlite");
        TwLog.v(getClass(), "DDEBUG download tripId: " + guide.getTripId());
        // A trip ID of 0 leaves the trip_id parameter out entirely.
        if (guide.getTripId() != 0) {
            addQueryParam("trip_id", guide.getTripId());
        }
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_guide;
    }

    @NotNull
    @Override
    public GuideDownloadResponse buildResponse(@Nullable TwHttpResponse response, @Nullable Exception exception) {
        return new GuideDownloadResponse(this, response, exception);
    }
}
