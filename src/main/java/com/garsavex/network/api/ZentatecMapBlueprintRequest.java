/*
 * Requests the map blueprint for one guide. The guide id is passed to the base constructor as a
 * string, and replies are wrapped in a ZentatecMapBlueprintResponse.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.models.Language;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ZentatecMapBlueprintRequest extends ApiRequest<ZentatecMapBlueprintResponse> {

    /**
     * Fixed serialization version, so serialized instances stay compatible.
     */
    private static final long serialVersionUID = -6477912946501464668L;

    public ZentatecMapBlueprintRequest(Context context, Language language, int guideId) {
        super(context, language, String.valueOf(guideId));
    }

    @NotNull
    @Override
    public ZentatecMapBlueprintResponse buildResponse(@Nullable TwHttpResponse response,
                                                      @Nullable Exception exception) {
        return new ZentatecMapBlueprintResponse(this, response, exception);
    }

    @Override
    protected int getMethodNameResourceId() {
        // Resource that names the remote guide-map method. The HTTP method is the base class
        // default.
        return R.string.network_api_get_guide_map;
    }
}
