/*
 * Sign-up response with an empty SAX handler, so the body yields no fields. The constructor
 * accepts only a SignUpRequest.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

public class SignUpResponse extends XmlResponse {

    SignUpResponse(SignUpRequest request, TwHttpResponse response, Exception exception) {
        super(request, response, exception);
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {};
    }

}
