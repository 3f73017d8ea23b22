/*
 * Builds the request for a guide's NearMeNow facilities as a sqlite database, using the guide ID
 * as the object ID. When the guide's last facilities download date is known, it is sent as an
 * If-Modified-Since header so the server can reply 304 without a body. buildResponse wraps the
 * result in a GetNearMeNowResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.guide.GuideDataModel;
import com.garsavex.guide.GuideManager;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Request retrieving an sqlite database with all NearMeNow facilities for a guide.
 */
public class GetNearMeNowRequest extends ApiRequest<GetNearMeNowResponse> {

    public GetNearMeNowRequest(Context context, Language language, int guideId) {
        super(context, language, String.valueOf(guideId));
        addHeader("Content-Type", "application/x-sqlite");

        // Add If-Modified-Since header when the facilities were downloaded before.
        GuideDataModel guideDataModel = GuideManager.getInstance().getCurrentGuideList().getGuideDataModel(guideId);
        // No header is added when the guide is absent from the current guide list or has no
        // recorded download, so the full database is requested.
        @Nullable Date lastDownloadedFacilities = guideDataModel != null ? guideDataModel.getLastDownloadedFacilities() : null;
        if (lastDownloadedFacilities != null) {
            addIfModifiedSinceHeader(lastDownloadedFacilities);
        }
    }

    @NotNull
    @Override
    public GetNearMeNowResponse buildResponse(@Nullable TwHttpResponse response, @Nullable Exception exception) {
        return new GetNearMeNowResponse(this, response, exception);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_get_nearmenow;
    }
}
