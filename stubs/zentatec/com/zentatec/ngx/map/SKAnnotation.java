// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.map;

import com.zentatec.ngx.SKCoordinate;

public class SKAnnotation {
    private final int uniqueId;
    private SKCoordinate location = new SKCoordinate(0, 0);
    private SKAnnotationView annotationView;
    private SKScreenPoint offset;
    int minimumZoomLevel;

    public SKAnnotation(int uniqueId) {
        this.uniqueId = uniqueId;
    }

    public int getUniqueID() {
        return uniqueId;
    }

    public SKCoordinate getLocation() {
        return location;
    }

    public void setLocation(SKCoordinate location) {
        this.location = location;
    }

    public void setAnnotationView(SKAnnotationView annotationView) {
        this.annotationView = annotationView;
    }

    public void setOffset(SKScreenPoint offset) {
        this.offset = offset;
    }

    public void setMininumZoomLevel(int zoomLevel) {
        minimumZoomLevel = zoomLevel;
    }
}
