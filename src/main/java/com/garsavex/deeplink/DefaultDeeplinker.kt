/*
 * Turns an incoming intent into app intents with UriPathIntentRouter on a background IO coroutine
 * and passes any non-empty result to the listener.
 */
package com.garsavex.deeplink

import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

class DefaultDeeplinker : Deeplinker {

    override fun initialize(context: Context?) { /* no - op */}

    override fun handleDeeplink(
        intent: Intent?,
        activity: AppCompatActivity?,
        listener: DeeplinkListener?
    ) {
        // GlobalScope does not tie the work to the activity's lifecycle, and the listener is
        // invoked on an IO thread rather than the main thread.
        GlobalScope.launch(Dispatchers.IO) {
            val intents =
                    if (activity != null && intent != null) {
                        UriPathIntentRouter().routeIntent(intent, activity)
                    } else emptyList()

            // A missing intent or activity, or an empty routing result, produces no listener
            // callback at all.
            if (intents.isNotEmpty()) {
                listener?.onProcessed(intents)
            }
        }
    }
}
