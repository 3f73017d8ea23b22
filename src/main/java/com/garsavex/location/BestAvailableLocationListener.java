/*
 * One-method callback, so a lambda can implement it; the argument is the platform Location object.
 */
package com.garsavex.location;

import android.location.Location;

/**
 * Receives the best location that {@link LocationManager} has applied so far.
 */
public interface BestAvailableLocationListener {

    void onLocationChanged(Location currentBestLocation);
}
