/*
 * Immutable entry of a blended result, built either from an exact W3wPosition or from a
 * Suggestion. The language always comes from a separate argument or position, never from the
 * suggestion.
 */
package com.elnevia.apiinstance;

import com.elnevia.common.LatLng;

/**
 * One entry of a blended result: an exact address or a suggestion, with its language and the
 * distance from the focus in whole km. An exact address that was not matched to a suggestion has
 * no country and no nearest place yet.
 */
public final class Blend {
    public final String threeWordAddress;
    public final LatLng latLng;
    public final String lang;
    public final Integer distanceInKM;
    public final String country;
    public final String nearestPlace;

    private Blend(String threeWordAddress, LatLng latLng, String lang, Integer distanceInKM, String country,
                  String nearestPlace) {
        this.threeWordAddress = threeWordAddress;
        this.latLng = latLng;
        this.lang = lang;
        this.distanceInKM = distanceInKM;
        this.country = country;
        this.nearestPlace = nearestPlace;
    }

    public Blend(W3wPosition position) {
        // The distance of an exact address is set to 0 km.
        this(position.threeWordAddr, position.centreLatLng, position.lang, 0, null, null);
    }

    public Blend(Suggestion suggestion, W3wPosition position) {
        // Only the position's language is used; the words, centre, distance and places all come
        // from the suggestion.
        this(suggestion, position.lang);
    }

    /**
     * @param meters distance from the focus in metres
     */
    public Blend(Suggestion suggestion, W3wPosition position, double meters) {
        this(suggestion, position.lang, meters);
    }

    public Blend(Suggestion suggestion, String lang) {
        // Keeps the suggestion's own distanceInKM, boxed to Integer.
        this(suggestion.words, suggestion.latLng, lang, suggestion.distanceInKM, suggestion.country,
             suggestion.nearestPlaceName);
    }

    /**
     * @param meters distance from the focus in metres
     */
    public Blend(Suggestion suggestion, String lang, double meters) {
        // The metres replace the suggestion's own distance, rounded to the nearest km: 1499 m
        // gives 1 and 1500 m gives 2.
        this(suggestion.words, suggestion.latLng, lang, (int) Math.round(meters / 1000), suggestion.country,
             suggestion.nearestPlaceName);
    }
}
