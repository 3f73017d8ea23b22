// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx.search;

public enum SKSearchStatus {
    SK_SEARCH_NO_ERROR(0);

    private final int value;

    SKSearchStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
