/*
 * Wraps the reply to a developer-options action. Its content handler overrides nothing, so parsing
 * extracts no fields of its own.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

import java.io.Serializable;

public class DeveloperOptionsResponse extends XmlResponse implements Serializable {

    private static final long serialVersionUID = -4402528781777359553L;

    DeveloperOptionsResponse(ApiRequest<? extends ApiResponse> request, TwHttpResponse httpResponse, Exception error) {
        super(request, httpResponse, error);
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
        };
    }
}
