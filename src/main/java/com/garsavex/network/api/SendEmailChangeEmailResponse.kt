/*
 * Reply to SendEmailChangeEmailRequest. Its SAX handler overrides nothing, so any element handling
 * comes from the base XmlResponse.
 */
package com.garsavex.network.api

import com.garsavex.network.TwHttpResponse

class SendEmailChangeEmailResponse(request: SendEmailChangeEmailRequest, response: TwHttpResponse?, exception: Exception?)
    : XmlResponse(request, response, exception) {

    override fun newContentHandler(): SAXContentHandler {
        return object : SAXContentHandler() {
        }
    }
}
