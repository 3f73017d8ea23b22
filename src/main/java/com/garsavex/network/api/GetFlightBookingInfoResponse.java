/*
 * Turns the flight booking reply into one FlightBookingInfo built from the response element's
 * attributes. The provider is mapped to a FlightBookingProvider and the price is parsed as a
 * double. Route, currency and widget URL are copied as strings.
 */
package com.garsavex.network.api;

import com.garsavex.activities.flights.FlightBookingInfo;
import com.garsavex.activities.flights.FlightBookingProvider;
import com.garsavex.network.TwHttpResponse;

import org.xml.sax.Attributes;

/**
 * Response containing information about where to book a flight to a POI.
 * {@link GetFlightBookingInfoRequest}
 */
public class GetFlightBookingInfoResponse extends XmlResponse {

    /**
     * Stays null when the reply has no response element or that element has no provider, so
     * callers see null rather than an empty booking.
     */
    private FlightBookingInfo mFlightBookingInfo;

    /**
     * Default constructor.
     *
     * @param httpResponse The HTTPResponse, as received by the server
     * @param error The error object, if any
     */
    GetFlightBookingInfoResponse(GetFlightBookingInfoRequest getFlightBookingInfoRequest, TwHttpResponse httpResponse, Exception error) {
        super(getFlightBookingInfoRequest, httpResponse, error);
    }

    @Override
    public SAXContentHandler newContentHandler() {
        return new SAXContentHandler() {
            @Override
            protected void doStartElement(String uri, String localName, String name, Attributes attributes) {
                if (!"response".equals(localName)) return;

                String provider = attributes.getValue("provider");
                // A missing or empty provider leaves mFlightBookingInfo unset, and the remaining
                // attributes are not read.
                if (provider == null || provider.isEmpty()) return;

                FlightBookingProvider providerEnum = FlightBookingProvider.get(provider);
                String route = attributes.getValue("route");
                // 0 is passed as the fallback to the parse helper for the price.
                double price = parseDouble(attributes.getValue("price"), 0);
                String currencyId = attributes.getValue("currency_id");
                String widgetUrl = attributes.getValue("widget_url");

                mFlightBookingInfo = new FlightBookingInfo(providerEnum, route, price, currencyId, widgetUrl);
            }
        };
    }

    public FlightBookingInfo getFlightBookingInfo() {
        return mFlightBookingInfo;
    }
}
