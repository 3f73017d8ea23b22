// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.map.realreach;

import com.zentatec.ngx.SKCoordinate;

public class SKRealReachSettings {
    public enum SKRealReachMeasurementUnit { METER }

    public enum SKRealReachVehicleType { PEDESTRIAN }

    private SKCoordinate location;
    private float range;
    private SKRealReachMeasurementUnit measurementUnit = SKRealReachMeasurementUnit.METER;
    private SKRealReachVehicleType transportMode = SKRealReachVehicleType.PEDESTRIAN;

    public void setLocation(SKCoordinate location) {
        this.location = location;
    }

    public void setRange(float range) {
        this.range = range;
    }

    public void setMeasurementUnit(SKRealReachMeasurementUnit unit) {
        measurementUnit = unit;
    }

    public void setTransportMode(SKRealReachVehicleType mode) {
        transportMode = mode;
    }

    /** Read by the map surface view (not part of the app's calls). */
    public SKCoordinate getLocation() {
        return location;
    }

    /** Range in metres; read by the map surface view (not part of the app's calls). */
    public float getRange() {
        return range;
    }
}
