/*
 * Builds the developer-options request that fetches server information. It carries no language and
 * no parameters, and buildResponse wraps whatever comes back in a
 * DeveloperOptionsGetServerInfoResponse for parsing.
 */
package com.garsavex.network.api;

import android.content.Context;

import com.garsavex.R;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Request for getting server info data.
 */
public class DeveloperOptionsGetServerInfoRequest extends ApiRequest<DeveloperOptionsGetServerInfoResponse> {

    /**
     * Creates a new request.
     *
     * @param ctx The context
     */
    public DeveloperOptionsGetServerInfoRequest(Context ctx) {
        // Uses the context-only base constructor, unlike requests that also pass a Language.
        super(ctx);
    }

    @NotNull
    @Override
    public DeveloperOptionsGetServerInfoResponse buildResponse(@Nullable TwHttpResponse httpResponse, @Nullable Exception error) {
        return new DeveloperOptionsGetServerInfoResponse(this, httpResponse, error);
    }

    @Override
    protected int getMethodNameResourceId() {
        return R.string.network_api_developer_options_get_server_info;
    }

}
