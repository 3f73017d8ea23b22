/*
 * Reads two numbers from the root response element of the store-location reply and exposes them
 * read-only to callers.
 */
package com.garsavex.network.api

import com.garsavex.network.TwHttpResponse
import org.xml.sax.Attributes

class StoreLocationResponse(request: StoreLocationRequest, response: TwHttpResponse?, exception: Exception?) : XmlResponse(request, response, exception) {
    /**
     * Both values stay 0 until a response element is parsed.
     */
    var backgroundLocationDistance: Long = 0
        private set
    var backgroundLocationTime: Long = 0
        private set

    override fun newContentHandler(): SAXContentHandler {
        return object : SAXContentHandler() {
            override fun doStartElement(uri: String?, localName: String?, qName: String?, atts: Attributes?) {
                // Attributes on any other element are ignored, and 0 is passed to parseLong as the
                // fallback for each value.
                if (localName != "response") return

                backgroundLocationDistance = parseLong(atts?.getValue("store_location_distance"), 0)
                backgroundLocationTime = parseLong(atts?.getValue("store_location_time"), 0)
            }
        }
    }
}
