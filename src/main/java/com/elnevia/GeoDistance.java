/*
 * Great-circle helpers on LatLng values in degrees: two distance formulas returning meters on a
 * sphere of mean radius 6,371 km, and the initial bearing. The private sinDeg and cosDeg convert
 * degrees to radians before the trig call, and haversineTerm supplies the sin-squared half-angle
 * used by the haversine formula.
 */
package com.elnevia;

import com.elnevia.common.LatLng;

public class GeoDistance {
    private static boolean assertionsDisabled = !GeoDistance.class.desiredAssertionStatus();

    private static double cosDeg(double a) {
        return Math.cos((Math.PI * a) / 180.0d);
    }

    public static double haversineDistance(LatLng a, LatLng b) {
        double dLat = (b.lat - a.lat) * Math.PI;
        dLat /= 180.0d;
        double dLng = ((b.lng - a.lng) * Math.PI) / 180.0d;
        double term = haversineTerm(dLat) + ((cosDeg(a.lat) * cosDeg(b.lat)) * haversineTerm(dLng));
        // Rounding can push term a little above 1, which would make sqrt(1 - term) NaN, so it is
        // clamped; with assertions on, values of 1.001 or more raise AssertionError.
        if (assertionsDisabled || term < 1.001d) {
            if (term > 1.0d) {
                term = 1.0d;
            }
            // 1.2742E7 is twice the radius, since the central angle is 2 atan2(sqrt(term), sqrt(1
            // - term)); antipodal points give term 1, atan2(1, 0) = pi/2 and about 20,015,000 m.
            return 1.2742E7d * Math.atan2(Math.sqrt(term), Math.sqrt(1.0d - term));
        }
        throw new AssertionError();
    }

    private static double sinDeg(double a) {
        return Math.sin((Math.PI * a) / 180.0d);
    }

    public static double sphericalLawDistance(LatLng a, LatLng b) {
        double latA = a.lat;
        double sinLatA = sinDeg(latA);
        double cosLatA = cosDeg(latA);
        double latB = b.lat;
        double sinLatB = sinDeg(latB);
        double cosLatB = cosDeg(latB);
        double dLng = b.lng - a.lng;
        double sinDLng = sinDeg(dLng);
        double cosDLng = cosDeg(dLng);
        double y = sinDLng * cosLatB;
        double x = (cosLatA * sinLatB) - ((sinLatA * cosLatB) * cosDLng);
        // atan2 of the cross-product length over the dot product stays accurate for very small and
        // near-antipodal angles; equal points give y = x = 0, a dot of 1 and distance 0.
        return Math.atan2(Math.sqrt((y * y) + (x * x)), (sinLatA * sinLatB) + ((cosLatA * cosLatB) * cosDLng)) * 6371000.0d;
    }

    /**
     * Initial great-circle bearing from a to b in degrees clockwise from north, from 0 up to but
     * excluding 360; for example, 90 for a point due east.
     */
    public static double initialBearing(LatLng a, LatLng b) {
        double cosLatB = cosDeg(b.lat);
        double dLng = b.lng - a.lng;
        double y = sinDeg(dLng) * cosLatB;
        double x = (cosDeg(a.lat) * sinDeg(b.lat)) - ((sinDeg(a.lat) * cosLatB) * cosDeg(dLng));
        // atan2 returns -180 to 180 degrees; adding 360 and taking the remainder maps -90 to 270,
        // due west.
        return (Math.toDegrees(Math.atan2(y, x)) + 360.0d) % 360.0d;
    }

    /**
     * Expects radians and returns the sine squared of half the angle.
     */
    private static double haversineTerm(double d) {
        double sin = Math.sin(d / 2.0d);
        return sin * sin;
    }
}
