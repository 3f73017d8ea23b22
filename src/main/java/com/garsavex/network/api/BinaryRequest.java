/*
 * Request that expects a raw binary body and can send a Content-Type header; whatever comes back
 * is wrapped in a BinaryResponse that does no parsing.
 */
package com.garsavex.network.api;

import com.garsavex.network.Request;
import com.garsavex.network.TwHttpResponse;

import java.net.MalformedURLException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * Request for binary responses.
 *
 */
public class BinaryRequest extends Request<BinaryResponse> {

    /**
     * Creates a new {@link BinaryRequest}.
     *
     * @param url The URL of the request.
     * @throws MalformedURLException if the URL scheme is not a valid URL representation
     *  or if unable to parse the URI from the specified string
     */
    public BinaryRequest(String url, String contentType) throws MalformedURLException {
        super(url);
        // contentType must be non-null, and an empty string means no Content-Type header is added.
        if (!contentType.isEmpty()) addHeader("Content-Type", contentType);
    }

    @NotNull
    @Override
    public BinaryResponse buildResponse(@Nullable TwHttpResponse httpResponse,
                                        @Nullable Exception error) {
        return new BinaryResponse(this, httpResponse, error);
    }

}
