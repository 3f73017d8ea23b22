/*
 * Response for the undo request; its SAX handler overrides nothing, so it parses no fields of its
 * own.
 */
package com.garsavex.network.api

import com.garsavex.network.TwHttpResponse

class UndoTripOptimizationResponse(request: UndoTripOptimizationRequest, response: TwHttpResponse?, exception: Exception?) : XmlResponse(request, response, exception) {
    override fun newContentHandler(): SAXContentHandler {
        return object : SAXContentHandler() {

        }
    }
}
