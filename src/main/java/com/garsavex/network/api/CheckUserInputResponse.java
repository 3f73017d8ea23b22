/*
 * Wraps the reply to a user-input check. Its handler overrides doStartElement only to pass every
 * element on to the base implementation, so parsing behaves exactly as in SAXContentHandler.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

import org.xml.sax.Attributes;

public class CheckUserInputResponse extends XmlResponse {

    CheckUserInputResponse(CheckUserInputRequest request,
                           TwHttpResponse httpResponse, Exception error) {
        super(request, httpResponse, error);
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String name, Attributes attributes) {

                super.doStartElement(uri, localName, name, attributes);
            }
        };
    }
}
