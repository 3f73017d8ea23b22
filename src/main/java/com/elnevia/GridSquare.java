/*
 * Describes one small grid square by its band pair, its offsets inside the band and the band's
 * longitude cell count, and turns these into degrees rounded to six decimals. Inside a band,
 * longitude is split into lngCellCount steps and latitude into 1546 steps, and each band is 1/24
 * degree wide.
 */
package com.elnevia;

import com.elnevia.common.LatLng;

public final class GridSquare {
    private final int lngIndex;
    private final int latIndex;
    private final int lngOffset;
    private final int latOffset;
    private final int lngCellCount;

    public GridSquare(int lngIndex, int latIndex, int lngOffset, int latOffset, int lngCellCount) {
        this.lngIndex = lngIndex;
        this.latIndex = latIndex;
        this.lngOffset = lngOffset;
        this.latOffset = latOffset;

        this.lngCellCount = lngCellCount;
    }

    public final LatLng center() {
        double lng, lat;
        // Going half a step past the offset gives the centre. Band 4320 with offset 0 and count
        // 1545 comes to about 0.0000135 degrees, which rounds to 0.000013.
        lng = lngIndex + (lngOffset + 0.5) / lngCellCount;
        lng = lng / 24 - 180;
        lat = (latIndex + (latOffset + 0.5) / 1546);
        lat = lat / 24 - 90;

        lng = CoordinateConverter.roundCoordinate(lng);
        lat = CoordinateConverter.roundCoordinate(lat);

        return new LatLng(lat, lng);
    }

    public final double minLat() {
        double lat = latIndex;
        lat += (double) latOffset / 1546;
        lat = lat / 24 - 90;

        return CoordinateConverter.roundCoordinate(lat);
    }

    public final double minLng() {
        double lng = lngIndex;
        lng += (double) lngOffset / lngCellCount;
        lng = lng / 24 - 180;

        return CoordinateConverter.roundCoordinate(lng);
    }

    /**
     * The upper edge is the next step's lower edge, so neighbouring squares share their bounds.
     */
    public final double maxLat() {
        double lat = latIndex;
        lat += (double) (latOffset + 1) / 1546;
        lat = lat / 24 - 90;

        return CoordinateConverter.roundCoordinate(lat);
    }

    public final double maxLng() {
        double lng = lngIndex;
        lng += (double) (lngOffset + 1) / lngCellCount;
        lng = lng / 24 - 180;

        return CoordinateConverter.roundCoordinate(lng);
    }


}
