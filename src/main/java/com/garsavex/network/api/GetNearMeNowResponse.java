package com.garsavex.network.api;

import com.garsavex.network.Request;
import com.garsavex.network.TwHttpResponse;

import org.jetbrains.annotations.Nullable;

/**
 * Response holding an sqlite DB.
 *
 * If request is NOT-modified, responseCode is 304 and no body is available.
 */
public class GetNearMeNowResponse extends BinaryResponse {

    /**
     * Callers must check for a 304 code before reading the body, because a not-modified reply has
     * none.
     */
    GetNearMeNowResponse(Request request, @Nullable TwHttpResponse response, @Nullable Exception exception) {
        super(request, response, exception);
    }

}
