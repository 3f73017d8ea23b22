/*
 * Exposes an ad's type, a show call, and whether it was shown.
 */
package com.garsavex.ads;

/**
 * A loaded ad that the app may show once, such as an interstitial.
 */
public interface Ad {

    boolean isShown();

    void show();

    AdType getType();
}
