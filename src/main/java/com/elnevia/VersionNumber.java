/*
 * Immutable wrapper whose toString returns the text it was given; it does no parsing or
 * comparison.
 */
package com.elnevia;

/**
 * Version of the address data, as written, e.g. "2.3.0".
 */
public final class VersionNumber {
    private final String version;

    public VersionNumber(String version) {
        this.version = version;
    }

    @Override
    public String toString() {
        return version;
    }
}
