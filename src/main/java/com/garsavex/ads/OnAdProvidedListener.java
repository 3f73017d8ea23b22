/*
 * Success hands over the banner's View; failure carries no reason.
 */
package com.garsavex.ads;

import android.view.View;

/**
 * Result of one {@link AdProvider}'s banner request.
 */
public interface OnAdProvidedListener {

    void onAdProvidedSuccessfully(View adView);

    void onAdProviderFailed();
}
