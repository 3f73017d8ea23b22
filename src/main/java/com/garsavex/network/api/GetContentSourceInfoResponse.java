/*
 * Reads a content source's title and description from attributes of the response element using
 * parseString, into fields the getters expose.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

import org.xml.sax.Attributes;

/**
 * Response contains information about a SSC.
 * {@link GetContentSourceInfoRequest}
 */
public class GetContentSourceInfoResponse extends XmlResponse {

    private String title;
    private String description;

    GetContentSourceInfoResponse(ApiRequest<? extends ApiResponse> request, TwHttpResponse httpResponse, Exception error) {
        super(request, httpResponse, error);

        // Empty-string defaults let the getters return non-null text when no response element is
        // parsed.
        title       = "";
        description = "";
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            @Override
            protected void doStartElement(String uri, String localName, String name, Attributes attributes) {
                // Only the response element is handled; other elements fall through without
                // effect.
                switch (localName) {
                case "response":
                    description = parseString("description", attributes);
                    title       = parseString("title", attributes);
                    break;
                }
            }

        };
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
