/*
 * XML response for the mobile-sale link call. It reads the mobile sale id, linked user id and
 * linked user email from the attributes of the response element, and the getters return what
 * parsing stored.
 */
package com.garsavex.network;

import com.garsavex.network.api.XmlResponse;

import org.xml.sax.Attributes;

public class LinkMobileSaleResponse extends XmlResponse{
    LinkMobileSaleResponse(LinkMobileSaleRequest request,
                                  TwHttpResponse httpResponse,
                                  Exception e) {
        super(request, httpResponse, e);
    }

    private long mMobileSaleId;
    private long mLinkedUserId;
    private String mLinkedUserEmail;

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String qName, Attributes attributes) {
                // Only the element named response is read; every other element is skipped.
                if (!"response".equals(localName)) {
                    return;
                }
                // Ids are parsed with 0 as the fallback value. The email stays null when its
                // attribute is absent, because SAX getValue returns null in that case.
                mMobileSaleId = parseLong(attributes.getValue("mobile_sale_id"), 0);
                mLinkedUserId = parseLong(attributes.getValue("linked_user_id"), 0);
                mLinkedUserEmail = attributes.getValue("linked_user_email");
            }
        };
    }

    /**
     * Stays 0 until a response element carrying the attribute has been parsed.
     */
    public long getMobileSaleId() {
        return mMobileSaleId;
    }

    public long getLinkedUserId() {
        return mLinkedUserId;
    }

    public String getLinkedUserEmail() {
        return mLinkedUserEmail;
    }
}
