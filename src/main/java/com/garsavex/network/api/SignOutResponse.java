/*
 * Sign-out response whose SAX handler overrides nothing, so no fields of its own are read from the
 * body.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

public class SignOutResponse extends XmlResponse {

    SignOutResponse(ApiRequest<? extends ApiResponse> request, TwHttpResponse response, Exception exception) {
        super(request, response, exception);
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {};
    }
}
