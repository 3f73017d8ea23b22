/*
 * Binary response for a map component. It only forwards the request, reply and error to
 * BinaryResponse.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

public class ZentatecMapComponentResponse extends BinaryResponse {

    ZentatecMapComponentResponse(ZentatecMapComponentRequest request, TwHttpResponse response, Exception exception) {
        super(request, response, exception);
    }
}
