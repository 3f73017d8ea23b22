package com.garsavex.helpers;

import android.location.Location;

/**
 * An object that provides the location to be used as reference.
 */
public interface ReferenceLocationProvider {

    /**
     * Returns a {@link android.location.Location location}
     * to be used as reference.
     *
     * @return a {@link android.location.Location location}.
     */
    Location getReferenceLocation();

}
