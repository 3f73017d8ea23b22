/*
 * Reads the reply to the mobile-sale request. A SAX handler picks the sale id, linked user id and
 * linked user email from attributes of the "response" element and ignores all other elements.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

import org.xml.sax.Attributes;

/**
 * Response for TripCloud's addMobileSale method.
 *
 */
public class AddMobileSaleResponse extends XmlResponse {

  private long mMobileSaleId;
  private long mLinkedUserId;
  private String mLinkedUserEmail;

  AddMobileSaleResponse(ApiRequest request, TwHttpResponse response, Exception exception) {
    super(request, response, exception);
  }

  @Override
  public XmlResponse.SAXContentHandler newContentHandler() {
    return new XmlResponse.SAXContentHandler() {
      @Override
      protected void doStartElement(String uri, String localName, String qName, Attributes attrs) {
        if (!ELEMENT_RESPONSE.equals(localName)) {
          return;
        }
        // Missing or unparsable ids fall back to 0; a missing email stays null.
        mMobileSaleId = XmlResponse.parseLong(attrs.getValue("mobile_sale_id"), 0);
        mLinkedUserId = XmlResponse.parseLong(attrs.getValue("linked_user_id"), 0);
        mLinkedUserEmail = attrs.getValue("linked_user_email");
      }
    };
  }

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
