/*
 * Stores the box's four bounds and tests each coordinate against them independently.
 */
package com.elnevia.autosuggest.clip;

import com.elnevia.common.LatLng;

/**
 * Keeps results inside a latitude/longitude box, bounds included.
 */
public final class ClipBBox implements IClip {
    private final double maxLat;
    private final double maxLng;
    private final double minLat;
    private final double minLng;

    /**
     * Arguments give the north-east corner first (maxLat, maxLng), then the south-west one. The
     * box does not wrap, so if minLng exceeds maxLng no point passes.
     */
    public ClipBBox(double maxLat, double maxLng, double minLat, double minLng) {
        this.maxLat = maxLat;
        this.maxLng = maxLng;
        this.minLat = minLat;
        this.minLng = minLng;
    }

    @Override
    public boolean contains(LatLng latLng) {
        return latLng.lat >= minLat && latLng.lat <= maxLat && latLng.lng >= minLng && latLng.lng <= maxLng;
    }
}
