/*
 * Maps provider name strings to constants, matching case-insensitively and falling back to
 * UNKNOWN.
 */
package com.garsavex.activities.flights;

import java.util.Locale;

public enum FlightBookingProvider {
    UNKNOWN(null),
    SKYSCANNER("skyscanner");

    private final String name;

    FlightBookingProvider(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * The name is lower-cased with Locale.US before comparing, so "SkyScanner" gives SKYSCANNER.
     * Null or unmatched names return UNKNOWN.
     */
    public static FlightBookingProvider get(String name) {
        for (FlightBookingProvider provider : FlightBookingProvider.values()) {
            if (name != null && name.toLowerCase(Locale.US).equals(provider.name)) {
                return provider;
            }
        }

        return FlightBookingProvider.UNKNOWN;
    }
}
