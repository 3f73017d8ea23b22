/*
 * Receives the outcome of one SDK load: the ready SDK or the exception that stopped it.
 */
package com.elnevia.sdk.android;

/**
 * Told on the main thread whether W3wAndroidSDKFactory.init() could load the data.
 */
public interface W3wLoadedListener {
    void loaded(W3wAndroidSDK sdk);

    void fail(Exception e);
}
