/*
 * Four callbacks in an ad's life; only onAdLoaded hands over the Ad.
 */
package com.garsavex.ads;

/**
 * Progress of an ad request, as reported by an {@link AdProvider} or an {@link AdRequest}.
 */
public interface AdListener {

    void onAdOpened();

    void onAdLoaded(Ad ad);

    void onAdClosed();

    void onAdFailedToLoad(String message);
}
