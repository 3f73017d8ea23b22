// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.search;

import com.zentatec.ngx.SKCoordinate;

public class SKOnelineSearchSettings {
    public enum SKGeocoderType { MAP_SEARCH_OSM }

    final String searchTerm;
    final SKSearchManager.SKSearchMode searchMode;
    String countryCode;
    SKCoordinate gpsCoordinates;
    SKGeocoderType onlineGeocoder;
    int searchResultsNumber;

    public SKOnelineSearchSettings(String searchTerm, SKSearchManager.SKSearchMode searchMode) {
        this.searchTerm = searchTerm;
        this.searchMode = searchMode;
    }

    public void setCountryCode(String countryCode) {
        this.countryCode = countryCode;
    }

    public void setGpsCoordinates(SKCoordinate coordinates) {
        gpsCoordinates = coordinates;
    }

    public void setOnlineGeocoder(SKGeocoderType geocoder) {
        onlineGeocoder = geocoder;
    }

    public void setSearchResultsNumber(int number) {
        searchResultsNumber = number;
    }
}
