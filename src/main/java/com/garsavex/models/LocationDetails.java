/*
 * Bundles what a location's detail view needs from a server response: tours with their display
 * spacing, and a list of affiliates sorted into accommodation, Yelp, Foursquare and restaurant
 * slots. The constructor does all the work once: it replaces null lists with empty ones and walks
 * the affiliates to fill the four slots. Empty slots get a fresh Affiliate, so no slot field is
 * ever null, and the accommodation getters read straight from that slot.
 */
package com.garsavex.models;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class LocationDetails implements Serializable {

    public final List<Tour> tours;
    public final int tourDisplayOffset;
    public final int tourRepeatRate;
    public final List<Affiliate> affiliates;
    public final Affiliate yelp;
    public final Affiliate accommodation;
    public final Affiliate restaurant;
    public final Affiliate foursquare;

    /**
     * Non-null lists are stored as given, not copied, so later changes by the caller show through
     * the fields.
     */
    public LocationDetails(final List<Tour> tours, int tourDisplayOffset, int tourRepeatRate, final List<Affiliate> affiliates) {
        this.tours = (tours != null) ? tours : new ArrayList<Tour>();
        this.tourDisplayOffset = tourDisplayOffset;
        this.tourRepeatRate = tourRepeatRate;
        this.affiliates = (affiliates != null) ? affiliates : new ArrayList<Affiliate>();

        Affiliate yelp = null;
        Affiliate accommodation = null;
        Affiliate restaurant = null;
        Affiliate foursquare = null;

        // The accommodation test runs first, so an affiliate whose partner id maps to a booking
        // provider never fills the other slots. When several affiliates match one slot, the last
        // in the list wins: two Yelp entries leave the second in yelp.
        for (Affiliate affiliate : this.affiliates) {
            if (AccommodationBookingProvider.fromAffiliateId(affiliate.partner.id) != AccommodationBookingProvider.NONE) {
                accommodation = affiliate;
            } else {
            	if (affiliate.partner == AffiliatePartner.YELP) { yelp = affiliate; }
            	if (affiliate.partner == AffiliatePartner.FOURSQUARE) { foursquare = affiliate; }
            	if (affiliate.partner == AffiliatePartner.QUANDOO) { restaurant = affiliate; }
            }
        }

        this.yelp = yelp != null ? yelp : new Affiliate();
        this.accommodation = accommodation != null ? accommodation : new Affiliate();
        this.restaurant = restaurant != null ? restaurant : new Affiliate();
        this.foursquare = foursquare != null ? foursquare : new Affiliate();
    }

    public List<Tour> getTours() {
        return tours;
    }

    /**
     * Both getters box the stored int into an Integer, so they never return null.
     */
    public Integer getDisplayOffset() {
        return tourDisplayOffset;
    }

    public Integer getDisplayRepeatRate() {
        return tourRepeatRate;
    }

    /**
     * Recomputes the provider from the accommodation slot's partner id on each call instead of
     * storing it.
     */
    public AccommodationBookingProvider getAccommodationBookingProvider() {
        return AccommodationBookingProvider.fromAffiliateId(accommodation.partner.id);
    }

    public String getAccommodationBookingUrl() {
        return accommodation.url;
    }

    public double getAccommodationBookingFromPrice() {
        return accommodation.fromPrice;
    }

    public String getAccommodationBookingCurrencyCode() {
        return accommodation.currencyCode;
    }

}
