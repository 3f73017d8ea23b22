// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.search;

public class SKAddress {
    private final String citySector;
    private final String zipCode;
    private final String city;
    private final String country;

    SKAddress(String citySector, String zipCode, String city, String country) {
        this.citySector = citySector;
        this.zipCode = zipCode;
        this.city = city;
        this.country = country;
    }

    public String getCitySector() {
        return citySector;
    }

    public String getZipCode() {
        return zipCode;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }
}
