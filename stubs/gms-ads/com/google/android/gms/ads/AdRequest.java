// Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads SDK 19.x): what an ad is requested
// with. There is no ad server, so the extras per mediation adapter that the app adds are not kept.
package com.google.android.gms.ads;

import android.os.Bundle;

public final class AdRequest {

    /** The request lacks what an ad needs, such as its ad unit id. */
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private AdRequest() {
    }

    public static final class Builder {

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle networkExtras) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
