/*
 * Runs an IntentRouter on one intent and hands the resulting list to a DeeplinkListener when run.
 * The constructor keeps only the application context of the context passed in.
 */
package com.garsavex.deeplink;

import android.content.Context;
import android.content.Intent;

import java.util.List;

/**
 * Runnable to process routing of one Intent and pass the result to the callback.
 */
final class RouteIntentAsync implements Runnable {
    private final IntentRouter router;
    private final Intent source;
    private final Context context;
    private final DeeplinkListener listener;

    RouteIntentAsync(IntentRouter router, Intent source, Context context, DeeplinkListener listener) {
        this.router = router;
        this.source = source;
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    @Override
    public void run() {
        // The router's result, whatever it is, is passed to the listener unchanged.
        List<Intent> intents = router.routeIntent(source, context);

        DeeplinkListener listener = this.listener;
        if (listener != null) {
            listener.onProcessed(intents);
        }
    }
}
