/*
 * Picks a reference location for a guide: the user's last known location when the location manager
 * reports the user in or near the guide, otherwise the guide's own location.
 */
package com.garsavex.helpers;

import android.location.Location;

import com.garsavex.location.LocationManager;
import com.garsavex.models.Guide;

public class UserGuideReferenceLocationProvider implements ReferenceLocationProvider {

    private final Guide guide;
    private final LocationManager locationManager;

    public UserGuideReferenceLocationProvider(Guide guide, LocationManager locationManager) {
        this.guide = guide;
        this.locationManager = locationManager;
    }

    /**
     * Re-checked on every call, so the result follows the user entering or leaving the guide.
     */
    @Override
    public Location getReferenceLocation() {
        // use user location if user is in (vicinity of) guide
        return locationManager.isUserLocationInGuide(guide)
                ? locationManager.getLastKnownLocation()
                : guide.getAndroidLocation();
    }
}
