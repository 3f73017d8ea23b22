/*
 * Holds the name and region parsed from one tab-separated name line; region is "" when the line
 * has no tab.
 */
package com.elnevia;

public final class NamePair {
    public final String name;

    public final String region;

    public NamePair(String name, String region) {
        this.name = name;
        this.region = region;
    }
}
