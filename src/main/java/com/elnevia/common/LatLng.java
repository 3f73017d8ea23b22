/*
 * Immutable degree pair; toString joins lat and lng with a comma, e.g. "51.5,-0.1".
 */
package com.elnevia.common;

/**
 * A coordinate in degrees.
 */
public final class LatLng {
    public final double lat;
    public final double lng;

    public LatLng(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    @Override
    public String toString() {
        return lat + "," + lng;
    }
}
