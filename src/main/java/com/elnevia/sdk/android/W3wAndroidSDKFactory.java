/*
 * Builds a W3wAndroidSDK for one language off the main thread and reports the outcome back on the
 * main thread. Each init() call starts its own named thread. That thread reads the data through a
 * ResourceApiInstance backed by the app's assets, then posts either loaded with the new SDK or
 * fail with the caught Exception to the listener, through a Handler on the main looper.
 */
package com.elnevia.sdk.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.elnevia.apiinstance.ResourceApiInstance;

/**
 * Loads the address data for one language from the app's assets on a background thread, then
 * tells the listener on the main thread.
 */
public class W3wAndroidSDKFactory {
    private final Context context;
    private final String language;
    private final W3wLoadedListener listener;

    public W3wAndroidSDKFactory(Context context, String language, W3wLoadedListener listener) {
        this.context = context;
        this.language = language;
        this.listener = listener;
    }

    public void init() {
        // The Handler is made on the calling thread but bound to the main looper, so the callbacks
        // reach the main thread whichever thread calls init.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        // Every init call starts a new thread and loads the data again; nothing is cached between
        // calls.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final W3wAndroidSDK sdk = new W3wAndroidSDK(
                        new ResourceApiInstance(language, new AssetManagerSource(context)));
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.loaded(sdk);
                        }
                    });
                } catch (final Exception e) {
                    // Only Exceptions reach the listener; an Error thrown while loading ends the
                    // thread with no callback.
                    mainThread.post(new Runnable() {
                        @Override
                        public void run() {
                            listener.fail(e);
                        }
                    });
                }
            }
        }, "elnevia-loader").start();
    }
}
