/*
 * Holds the reply to the reset-password email call; its SAX handler overrides nothing, so the body
 * is handled only by the default SAXContentHandler behaviour.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

public class SendResetPasswordEmailResponse extends XmlResponse {

    SendResetPasswordEmailResponse(SendResetPasswordEmailRequest request, TwHttpResponse response, Exception innerException) {
        super(request, response, innerException);
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
        };
    }
}
