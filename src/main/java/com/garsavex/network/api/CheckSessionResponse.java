/*
 * Holds the reply to a session check; its content handler adds nothing, so the XML is handled only
 * by the base handler's logic.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

public class CheckSessionResponse extends XmlResponse {

    CheckSessionResponse(CheckSessionRequest request,
                         TwHttpResponse httpResponse, Exception error) {
        super(request, httpResponse, error);
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            // nothing to parse atm
        };
    }
}
