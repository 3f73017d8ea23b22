/*
 * Holds the reply to the sign-up email call, and its handler reads nothing. Unlike its siblings,
 * the constructor accepts any ApiRequest, not only its own request type.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

public class SendSignUpEmailResponse extends XmlResponse {

    SendSignUpEmailResponse(ApiRequest<? extends ApiResponse> request, TwHttpResponse response, Exception innerException) {
        super(request, response, innerException);
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
        };
    }
}
