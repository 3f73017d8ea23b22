// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.map;

import com.zentatec.ngx.SKCoordinate;

public class SKCoordinateRegion {
    private final SKCoordinate center;
    private float zoomLevel;

    public SKCoordinateRegion(SKCoordinate center, float zoomLevel) {
        this.center = center;
        this.zoomLevel = zoomLevel;
    }

    public SKCoordinate getCenter() {
        return center;
    }

    public float getZoomLevel() {
        return zoomLevel;
    }

    public void setZoomLevel(float zoomLevel) {
        this.zoomLevel = zoomLevel;
    }
}
