// Stand-in for com.google.android.gms.ads.MobileAds (Google Mobile Ads SDK 19.x). There is no ad server to
// register with: initialising does nothing, and ads load without it.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
