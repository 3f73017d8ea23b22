/*
 * Ad categories, each with a keyword that toString returns and a flag for native formats; only
 * NATIVE_BANNER and NATIVE_CARD set that flag.
 */
package com.garsavex.ads;

/**
 * An enum to help categorize different ad types.
 */
public enum AdType {
    INTERSTITIAL("Interstitial", false),
    BANNER("Banner", false),
    BILLBOARD("Billboard", false),
    NATIVE_BANNER("NativeBanner", true),
    NATIVE_CARD("NativeCard", true);

    public final String keyword;
    public final boolean nativeAd;

    AdType(String keyword, boolean nativeAd) {
        this.keyword = keyword;
        this.nativeAd = nativeAd;
    }

    @Override
    public String toString() {
        return keyword;
    }
}
