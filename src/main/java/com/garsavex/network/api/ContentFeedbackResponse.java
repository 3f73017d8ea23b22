/*
 * Response to a content-feedback submission; its handler adds no element handling, so nothing is
 * read beyond what the base XML handler does.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

public class ContentFeedbackResponse extends XmlResponse {

    ContentFeedbackResponse(ApiRequest<? extends ApiResponse> request, TwHttpResponse httpResponse, Exception error) {
        super(request, httpResponse, error);
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
        };
    }
}
