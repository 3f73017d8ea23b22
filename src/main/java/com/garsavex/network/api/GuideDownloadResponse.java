package com.garsavex.network.api;

import com.garsavex.network.Request;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.Nullable;

/**
 * Response holding an sqlite DB.
 * 
 * If request is NOT-modified, responseCode is 304 and no body is available.
 */
public class GuideDownloadResponse extends BinaryResponse {

    /**
     * A 304 reply carries no body, so callers must check the response code first.
     */
    GuideDownloadResponse(Request request, @Nullable TwHttpResponse response, @Nullable Exception exception) {
        super(request, response, exception);
    }

}
