/*
 * Parses a location-details XML reply into a LocationDetails. Tour and list elements go to the
 * content handler of an embedded TourDataResponse that shares the same HTTP response. The tours
 * element supplies the display offset and repeat rate, and affiliate elements are collected here.
 * At endDocument, the tours, offset, rate and affiliates are combined into one LocationDetails,
 * which the getters read.
 */
package com.garsavex.network.api;

import androidx.annotation.NonNull;

import com.garsavex.helpers.StringUtils;
import com.garsavex.helpers.TwLog;
import com.garsavex.models.Affiliate;
import com.garsavex.models.AffiliatePartner;
import com.garsavex.models.Language;
import com.garsavex.models.LocationDetails;
import com.garsavex.models.Tour;
import com.garsavex.network.TwHttpResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.xml.sax.Attributes;

public class LocationDetailsResponse extends XmlResponse {

  private static final String ELEMENT_LIST = "list";
  private static final String ELEMENT_TOURS_LIST = "tours";
  private static final String ELEMENT_TOUR = "tour";
  private static final String ATTR_TOUR_OFFSET = "offset";
  private static final String ATTR_TOUR_REPEAT_RATE = "repeat";
  private static final String ELEMENT_AFFILIATE = "affiliate";
  private static final String ATTR_AFFILIATE_ID = "affiliate_id";
  private static final String ATTR_URL = "url";
  private static final String ATTR_RATING = "rating";
  private static final String ATTR_REVIEW_TEXT = "review_text";
  private static final String ATTR_PROM_PRICE = "from_price";
  private static final String ATTR_CURRENCY = "from_price_currency";

  private XmlResponse.SAXContentHandler tourDataHandler;
  private List<Affiliate> affiliates = new ArrayList<>();
  private LocationDetails mLocationDetails;
  private int displayOffset;
  private int repeatRate;
  // Parses the tour data contained in this response
  private TourDataResponse tourDataResponse;
  private Language mLanguage;
  private int mLocationId;

  LocationDetailsResponse(final LocationDetailsRequest request, final TwHttpResponse response,
                          final Exception error) {
    super(request, response, error);
    // The language must be set before the tour parser is built below, because getLanguage()
    // returns this field.
    mLanguage = request.getLanguage();
    mLocationId = request.getLocationId();

    // The inner tour response gets an empty request list but the same HTTP response and error, so
    // it parses tours from this same document.
    tourDataResponse = new TourDataResponse(true, new TourDataRequest(Collections.emptyList(),
      true, getContext(), getLanguage()), response, error);
  }

  @Override
  public SAXContentHandler newContentHandler() {
    // The tour handler is created here, so newContentHandler must run before parsing, which relies
    // on tourDataHandler.
    tourDataHandler = tourDataResponse.newContentHandler();
    return new SAXContentHandler() {

      @Override
      protected void doStartElement(final String uri, @NotNull final String localName,
                                    final String qName, final Attributes attributes) {

        switch (localName) {
          case ELEMENT_TOURS_LIST:
            try {
              // Integer.parseInt throws NumberFormatException on a missing or non-numeric value.
              // If offset parses but repeat fails, the offset is kept and repeatRate stays 0.
              displayOffset = Integer.parseInt(attributes.getValue(ATTR_TOUR_OFFSET));
              repeatRate = Integer.parseInt(attributes.getValue(ATTR_TOUR_REPEAT_RATE));
            } catch (NumberFormatException exception) {
              TwLog.w(getClass(), "Tour repeat rate and offset are missing for locationId: "
                + mLocationId + "error: " + exception.getMessage());
            }

            break;
          case ELEMENT_TOUR:
          case ELEMENT_LIST:
            tourDataHandler.doStartElement(uri, localName, qName, attributes);
            break;
          case ELEMENT_AFFILIATE:
            // An affiliate without a URL is skipped. Otherwise a missing id falls back to NONE's
            // id, rating and price fall back to 0, and text and currency fall back to empty.
            final String url = StringUtils.emptyIfNull(attributes.getValue(ATTR_URL));
            final int affiliateId = parseInt(attributes.getValue(ATTR_AFFILIATE_ID),
              AffiliatePartner.NONE.id);

            if (url.isEmpty()) {
              TwLog.w(getClass(), "Skipping affiliate with empty URL, ID = " + affiliateId);
              return;
            }

            affiliates.add(
              new Affiliate(
                AffiliatePartner.fromId(affiliateId),
                url,
                parseDouble(attributes.getValue(ATTR_RATING), 0d),
                StringUtils.emptyIfNull(attributes.getValue(ATTR_REVIEW_TEXT)),
                parseDouble(attributes.getValue(ATTR_PROM_PRICE), 0d),
                StringUtils.emptyIfNull(attributes.getValue(ATTR_CURRENCY))
              )
            );

            break;
        }
      }

      @Override
      public void endDocument() {
        super.endDocument();
        // The details are built from the tours collected so far, and only afterwards is the inner
        // handler's endDocument called.
        mLocationDetails =
          new LocationDetails(tourDataResponse.getTours(), displayOffset, repeatRate, affiliates);
        tourDataHandler.endDocument();
      }
    };
  }

  /**
   * mLocationDetails is set only in endDocument, so this getter and the two below throw
   * NullPointerException if called before parsing completes.
   */
  public List<Tour> getTourList() {
    return mLocationDetails.getTours();
  }

  @NonNull
  public LocationDetails getLocationDetails() {
    return mLocationDetails;
  }

  public Affiliate getYelpRating() {
    return mLocationDetails.yelp;
  }

  @Override
  public Language getLanguage() {
    return mLanguage;
  }
}
