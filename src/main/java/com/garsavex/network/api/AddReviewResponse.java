/*
 * Pulls the new review's id from the reply by reading the "id" attribute of "comment" elements
 * through a SAX handler.
 */
package com.garsavex.network.api;

import com.garsavex.network.TwHttpResponse;

import org.xml.sax.Attributes;

/**
 * Parses the response from the TripCloud method addReview into their pieces.
 *
 */
public class AddReviewResponse extends XmlResponse {

  private static final String ELEMENT_COMMENT = "comment";
  private static final String REVIEW_ID = "id";

  private int mReviewId = 0;

  AddReviewResponse(ApiRequest request, TwHttpResponse response, Exception exception) {
    super(request, response, exception);
  }

  @Override
  public SAXContentHandler newContentHandler() {
    return new SAXContentHandler() {
      @Override
      protected void doStartElement(String uri, String localName,
                                    String name, Attributes attributes) {
        if (ELEMENT_COMMENT.equals(localName)) {
          // With several comment elements the last one wins. The id stays 0 if there is none or
          // its value does not parse.
          mReviewId = parseInt(attributes.getValue(REVIEW_ID), 0);
        }
      }
    };
  }

  public int getReviewId() {
    return mReviewId;
  }
}
