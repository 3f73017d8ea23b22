package com.garsavex.location;

import android.content.Context;
import android.location.Location;

/**
 * Source of device locations, their listeners and provider state; call initialize before the other
 * methods.
 */
public interface LocationManagerInterface {

    void initialize(Context context);

    /**
     * Add a {@link BestAvailableLocationListener}.
     */
    void addListener(BestAvailableLocationListener listener);

    /**
     * Remove a {@link BestAvailableLocationListener}.
     */
    void removeListener(BestAvailableLocationListener listener);

    /**
     * Get the last known location. May return null if no {@link Location} is known.
     */
    Location getLastKnownLocation();

    /**
     * Checks whether the GPS can currently provide location updates.
     *
     * @return True if the GPS can currently provide location updates. False otherwise.
     */
    boolean isGpsProviderEnabled();

    boolean areLocationServicesEnabled();

    /**
     * Tells whether the given location came from the GPS provider rather than from another source.
     */
    boolean isGpsLocation(Location location);

    void setMockLocation(Location mockLocation);

    /**
     * Sets how often and after how much movement location updates arrive while the app is in the
     * background.
     */
    void configureBackgroundLocationUpdates(long minTimeInMs, long minDistanceInMetres);
}
