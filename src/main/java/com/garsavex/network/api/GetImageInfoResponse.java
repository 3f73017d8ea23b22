package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

import org.xml.sax.Attributes;

/**
 * Response of the get image info request.
 */
public class GetImageInfoResponse extends XmlResponse {

    private String mAuthor;

    /**
     * Creates a new response.
     *
     * @param request The respective request
     * @param httpResponse The server's response
     * @param error An error which may have occurred
     */
    GetImageInfoResponse(GetImageInfoRequest request, TwHttpResponse httpResponse, Exception error) {
        super(request, httpResponse, error);
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {

            @Override
            protected void doStartElement(String uri, String localName, String name, Attributes attributes) {
                super.doStartElement(uri, localName, name, attributes);
                switch (localName) {
                  case "location_image":
                      // Each location_image element overwrites the author, so the last one wins,
                      // and the value is null if the attribute is missing.
                      mAuthor = attributes.getValue("author");
                      break;
                }
            }
        };
    }

    public String getAuthor() {
        return mAuthor;
    }
}
