// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.search;

import com.zentatec.ngx.SKCategories;
import com.zentatec.ngx.SKCoordinate;

import java.util.List;

public class SKSearchResult {
    public enum SKSearchResultType { COUNTRY_CODE, POI, STREET }

    private final SKSearchResultType type;
    private final String name;
    private final SKCoordinate location;
    private final SKAddress address;
    private final SKCategories.SKPOICategory category;
    private final List<SKSearchResultParent> parentsList;

    SKSearchResult(SKSearchResultType type, String name, SKCoordinate location, SKAddress address,
                   SKCategories.SKPOICategory category, List<SKSearchResultParent> parentsList) {
        this.type = type;
        this.name = name;
        this.location = location;
        this.address = address;
        this.category = category;
        this.parentsList = parentsList;
    }

    public SKSearchResultType getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public SKCoordinate getLocation() {
        return location;
    }

    public SKAddress getAddress() {
        return address;
    }

    public SKCategories.SKPOICategory getCategory() {
        return category;
    }

    public List<SKSearchResultParent> getParentsList() {
        return parentsList;
    }
}
