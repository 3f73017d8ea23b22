// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.search;

public class SKSearchResultParent {
    private final SKSearchResult.SKSearchResultType parentType;
    private final String parentName;

    SKSearchResultParent(SKSearchResult.SKSearchResultType parentType, String parentName) {
        this.parentType = parentType;
        this.parentName = parentName;
    }

    public SKSearchResult.SKSearchResultType getParentType() {
        return parentType;
    }

    public String getParentName() {
        return parentName;
    }
}
