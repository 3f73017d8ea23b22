package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

/**
 * Response of the update user data request.
 */
public class UpdateUserDataResponse
extends XmlResponse {

    /**
     * Creates a new response for the specified request and http response.
     *
     * @param request      The request, used for cancellation checking.
     * @param httpResponse The http response.
     * @param exception    The exeception that might have occurred.
     */
    UpdateUserDataResponse(UpdateUserDataRequest request, TwHttpResponse httpResponse, Exception exception) {
        super(request, httpResponse, exception);
    } //UpdateUserDataResponse


    @Override
    public SAXContentHandler newContentHandler() {
        // No elements beyond the root are read; status and error fields come from the base
        // handler.
        return new SAXContentHandler() {
        };
    } //newContentHandler
} //UpdateUserDataResponse
