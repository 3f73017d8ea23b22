/*
 * Holds a place's display name, short name and country code as built by CityLookup.lookup.
 */
package com.elnevia;

public final class City {
    /**
     * The name followed by ", " and the region when a region exists, otherwise the same as
     * briefName.
     */
    public final String detailedName;
    private String briefName;
    public final String countryCode;

    public City(String detailedName, String briefName, String countryCode) {
        this.detailedName = detailedName;
        this.briefName = briefName;
        this.countryCode = countryCode;
    }

    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("City{detailedName='");
        sb.append(this.detailedName);
        sb.append("', briefName='");
        sb.append(this.briefName);
        sb.append("', cc='");
        sb.append(this.countryCode);
        sb.append("'}");
        return sb.toString();
    }
}
