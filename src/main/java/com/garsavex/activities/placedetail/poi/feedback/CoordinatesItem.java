/*
 * Feedback item holding a latitude and longitude pair and mirroring it into the shared value as
 * "lat,lng" text, so moving either coordinate is detected as a change against the starting
 * position.
 */
package com.garsavex.activities.placedetail.poi.feedback;

import com.garsavex.R;

public final class CoordinatesItem extends PoiFeedbackItem {
    private double latitude;
    private double longitude;

    CoordinatesItem(double latitude, double longitude) {
        super(PoiFeedbackItemType.COORDINATES, "", R.drawable.ic_location_searching_black_24dp,
                toString(latitude, longitude), 0);
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Joins the pair with a comma, e.g. 48.5 and 11.25 give "48.5,11.25".
     */
    private static String toString(double latitude, double longitude) {
        return String.valueOf(latitude) + ',' + longitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
        setValue(toString(latitude, longitude));
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
        setValue(toString(latitude, longitude));
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /**
     * Only the exact pair (0.0, 0.0) counts as missing; (0.0, 5.0) is still valid.
     */
    public boolean hasValidCoordinates() {
        return !(0.0 == this.latitude && 0.0 == this.longitude);
    }
}
