package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

/**
 * Response to a DeactivateDeviceRequest.
 *
 * {@link DeactivateDeviceRequest}
 */
public class DeactivateDeviceResponse extends XmlResponse {

    /**
     * Creates a new response.
     *
     * @param deactivateDevice The deactivate device request for which this is the answer
     * @param httpResponse The HTTP response from the server, if any
     * @param error The error, if any
     */
    DeactivateDeviceResponse(DeactivateDeviceRequest deactivateDevice, TwHttpResponse httpResponse, Exception error) {
        super(deactivateDevice, httpResponse, error);
    }

    @Override
    public SAXContentHandler newContentHandler() {
        // Handles no elements itself; only the base handler's behaviour applies, so callers rely
        // on status and errors alone.
        return new SAXContentHandler() {
        };
    }

}
