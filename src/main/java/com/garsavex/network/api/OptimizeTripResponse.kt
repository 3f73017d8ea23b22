/*
 * Holds the reply to OptimizeTripRequest. Its SAX handler overrides nothing, so parsing uses only
 * the base XmlResponse behaviour.
 */
package com.garsavex.network.api

import com.garsavex.network.TwHttpResponse

class OptimizeTripResponse(request: OptimizeTripRequest, response: TwHttpResponse?,
                           exception: Exception?) : XmlResponse(request, response, exception) {

    override fun newContentHandler(): XmlResponse.SAXContentHandler {
        return object : XmlResponse.SAXContentHandler() {

        }
    }

}
