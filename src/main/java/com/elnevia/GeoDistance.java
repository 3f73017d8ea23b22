package com.elnevia;

import com.elnevia.common.LatLng;

public class GeoDistance {
    private static boolean assertionsDisabled = !GeoDistance.class.desiredAssertionStatus();

    private static double cosDeg(double a) {
        return Math.cos((Math.PI * a) / 180.0d);
    }

    /**
     * Haversine great-circle distance in metres on a sphere of diameter 12,742,000 m, which is
     * twice 6,371,000. Rounding can push the term slightly above 1; it is clamped so that sqrt(1 -
     * term) stays real. With assertions enabled, a term of 1.001 or more fails.
     */
    public static double haversineDistance(LatLng a, LatLng b) {
        double d = (b.lat - a.lat) * Math.PI;
        d /= 180.0d;
        double d3 = ((b.lng - a.lng) * Math.PI) / 180.0d;
        double cosDeg = haversineTerm(d) + ((cosDeg(a.lat) * cosDeg(b.lat)) * haversineTerm(d3));
        if (assertionsDisabled || cosDeg < 1.001d) {
            if (cosDeg > 1.0d) {
                cosDeg = 1.0d;
            }
            return 1.2742E7d * Math.atan2(Math.sqrt(cosDeg), Math.sqrt(1.0d - cosDeg));
        }
        throw new AssertionError();
    }

    private static double sinDeg(double a) {
        return Math.sin((Math.PI * a) / 180.0d);
    }

    /**
     * Great-circle distance using the atan2 form of the spherical law of cosines, which stays
     * accurate for both very short and near-antipodal distances. The result is in metres on a
     * 6,371,000 m sphere.
     */
    public static double sphericalLawDistance(LatLng a, LatLng b) {
        double d = a.lat;
        double sinDeg = sinDeg(d);
        double cosDeg = cosDeg(d);
        double d2 = b.lat;
        double sinDeg2 = sinDeg(d2);
        double cosDeg2 = cosDeg(d2);
        double d3 = b.lng - a.lng;
        double sinDeg3 = sinDeg(d3);
        double cosDeg3 = cosDeg(d3);
        double y = sinDeg3 * cosDeg2;
        double x = (cosDeg * sinDeg2) - ((sinDeg * cosDeg2) * cosDeg3);
        return Math.atan2(Math.sqrt((y * y) + (x * x)), (sinDeg * sinDeg2) + ((cosDeg * cosDeg2) * cosDeg3)) * 6371000.0d;
    }

    private static double haversineTerm(double d) {
        double sin = Math.sin(d / 2.0d);
        return sin * sin;
    }
}
