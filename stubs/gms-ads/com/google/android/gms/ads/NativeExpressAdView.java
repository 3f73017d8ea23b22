// Stand-in for com.google.android.gms.ads.NativeExpressAdView (Google Mobile Ads SDK 19.x): an ad drawn in
// the size its container gives; see BaseAdView.
package com.google.android.gms.ads;

import android.content.Context;

public final class NativeExpressAdView extends BaseAdView {

    public NativeExpressAdView(Context context) {
        super(context);
    }
}
