/*
 * Parses the XML reply to TransferMobileSalesRequest and exposes the count_transferred attribute
 * of its response element.
 */
package com.garsavex.network

import com.garsavex.network.api.XmlResponse
import org.xml.sax.Attributes

class TransferMobileSalesResponse(request: TransferMobileSalesRequest, response:  TwHttpResponse?, exception: Exception?) : XmlResponse(request, response, exception) {

    var transferredCount: Int = 0
        private set

    override fun newContentHandler(): SAXContentHandler {
        return object: SAXContentHandler() {
            override fun doStartElement(uri: String?, localName: String?, qName: String?, atts: Attributes?) {
                if (localName != "response") return
                // A missing or non-numeric attribute yields 0, the same as the initial value; for
                // example, "abc" gives 0.
                transferredCount = atts?.getValue("count_transferred")?.toIntOrNull() ?: 0
            }
        }
    }
}
