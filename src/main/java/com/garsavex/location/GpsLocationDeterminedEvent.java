/*
 * Event object carrying the location passed at construction; getLocation returns it and nothing
 * here changes it.
 */
package com.garsavex.location;

import android.location.Location;

public class GpsLocationDeterminedEvent {
    private Location mLocation;

    public GpsLocationDeterminedEvent(Location currentBestLocation) {
        this.mLocation = currentBestLocation;
    }

    public Location getLocation() {
        return mLocation;
    }
}
