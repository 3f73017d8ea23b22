/*
 * One callback, given the AbstractAd whose provider chain has finished.
 */
package com.garsavex.ads;

/**
 * Told once an ad has loaded from one of its providers, or after the last provider has failed.
 */
public interface OnAdChangedStatusListener {

    void onAdRequestFinished(AbstractAd ad);
}
