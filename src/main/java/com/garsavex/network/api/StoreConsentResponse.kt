/*
 * Response for the consent request; its SAX handler overrides nothing, so it adds no parsing of
 * its own to XmlResponse.
 */
package com.garsavex.network.api

import com.garsavex.network.TwHttpResponse

class StoreConsentResponse(
        request: ApiRequest<StoreConsentResponse>,
        httpResponse: TwHttpResponse?,
        exception: Exception?
) : XmlResponse(request, httpResponse, exception) {
    override fun newContentHandler(): SAXContentHandler {
        return object : SAXContentHandler() {

        }
    }
}
