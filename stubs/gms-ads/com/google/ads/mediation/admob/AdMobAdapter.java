// Stand-in for com.google.ads.mediation.admob.AdMobAdapter (Google Mobile Ads SDK 19.x): the AdMob network's
// adapter, which names the extras of an AdRequest.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {

    private AdMobAdapter() {
    }
}
