/*
 * Immutable result of an autosuggest call as the API returns it. Unlike Candidate it carries the
 * address as one string and the distance as whole km, and nothing here checks or computes the
 * values.
 */
package com.elnevia.apiinstance;

import com.elnevia.common.LatLng;

/**
 * One autosuggest result: the address, the centre of its square, its rank (0 for an exact address
 * added to a blend), the distance from the focus in km (0 without one), and the nearest place.
 */
public final class Suggestion {
    public final String words;
    public final LatLng latLng;
    public final int rank;
    public final int distanceInKM;
    public final String country;
    public final String nearestPlaceName;

    public Suggestion(String words, LatLng latLng, int rank, int distanceInKM, String country,
                      String nearestPlaceName) {
        this.words = words;
        this.latLng = latLng;
        this.rank = rank;
        this.distanceInKM = distanceInKM;
        this.country = country;
        this.nearestPlaceName = nearestPlaceName;
    }
}
