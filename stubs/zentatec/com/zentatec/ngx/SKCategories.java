// Stands in for the offline map SDK com.zentatec.ngx, which cannot be had: only what the app calls.
package com.zentatec.ngx;

public final class SKCategories {
    public enum SKPOICategory { SKPOI_CATEGORY_HOUSENO }

    private SKCategories() {
    }
}
