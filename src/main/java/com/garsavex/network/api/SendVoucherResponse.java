/*
 * Holds the reply to the voucher call; its SAX handler overrides nothing, so no fields are read
 * from the reply.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

public class SendVoucherResponse extends XmlResponse {

    SendVoucherResponse(SendVoucherRequest request, TwHttpResponse response, Exception innerException) {
        super(request, response, innerException);
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
        };
    }
}
