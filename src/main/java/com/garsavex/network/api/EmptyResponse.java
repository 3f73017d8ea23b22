package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

/**
 * A response which contains no data.
 */
public class EmptyResponse extends ApiResponse {

    /**
     * Creates a new empty response.
     *
     * @param request The respective request
     * @param httpResponse The server's response
     * @param error An error which may have occurred
     */
    EmptyResponse(ApiRequest<EmptyResponse> request, TwHttpResponse httpResponse, Exception error) {
        // Extends ApiResponse directly because there is no body to parse.
        super(request, httpResponse, error);
    }

    @Override
    public void parse() {
        /* Nothing to parse. */
    }

}
