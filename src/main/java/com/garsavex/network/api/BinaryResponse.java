/*
 * Response wrapper for binary replies that keeps the request, HTTP response and error passed to
 * the base class but reads nothing from the body.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;
import com.garsavex.network.Response;
import com.garsavex.network.TwHttpResponse;

/**
 *
 * Response containing binary data.
 *
 */
public class BinaryResponse extends Response {

    /**
     * Creates a new {@link BinaryResponse}.
     *
     * @param request The {@link BinaryRequest} for which this response was generated.
     * @param httpResponse The {@link TwHttpResponse} corresponding to this response.
     * @param error The error if any occurred, otherwise {@code null}.
     */
    BinaryResponse(Request request, TwHttpResponse httpResponse, Exception error) {
        super(request, httpResponse, error);
    }

    /**
     * parse is a no-op, so no fields are filled from the body and callers rely on what the base
     * Response holds.
     */
    @Override
    public void parse() {
        // nothing
    }

}
