/*
 * Holds the reply to the device-registration call; its SAX handler ignores every start element, so
 * no data is read from the XML body beyond what XmlResponse itself handles.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

import org.xml.sax.Attributes;

public class RegisterDeviceResponse extends XmlResponse {

    RegisterDeviceResponse(ApiRequest request, TwHttpResponse response, Exception innerException) {
        super(request, response, innerException);
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName,
                                          Attributes attributes) {
            }
        };
    }
}
