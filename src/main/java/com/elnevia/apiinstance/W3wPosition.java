/*
 * Immutable square of an address, together with its language.
 */
package com.elnevia.apiinstance;

import com.elnevia.common.LatLng;

/**
 * A three-word address with its square: the centre and the north-east and south-west corners.
 */
public final class W3wPosition {
    public final String threeWordAddr;
    public final LatLng centreLatLng;
    public final String lang;
    public final double swLat;
    public final double swLng;
    public final double neLat;
    public final double neLng;

    /**
     * Parameters come as min then max: minLat and minLng become the south-west corner, and maxLat
     * and maxLng the north-east one.
     */
    public W3wPosition(String threeWordAddr, LatLng centreLatLng, String lang, double minLat, double minLng,
                       double maxLat, double maxLng) {
        this.threeWordAddr = threeWordAddr;
        this.centreLatLng = centreLatLng;
        this.lang = lang;
        this.swLat = minLat;
        this.swLng = minLng;
        this.neLat = maxLat;
        this.neLng = maxLng;
    }
}
