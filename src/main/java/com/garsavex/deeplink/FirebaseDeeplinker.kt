/*
 * Resolves a Firebase Dynamic Link from the launch intent and, when a link and an activity are
 * both present, routes the link's URI through UriPathIntentRouter in an async RouteIntentAsync
 * task. Each early exit and the failure callback report null to the listener, so the caller still
 * learns that processing ended. On the first app start, the link's utm_campaign parameter, if it
 * is non-blank, is sent to analytics through logDeeplinkAppInstalled before routing.
 */
package com.garsavex.deeplink

import android.content.Context
import android.content.Intent

import androidx.appcompat.app.AppCompatActivity

import com.google.firebase.dynamiclinks.FirebaseDynamicLinks
import com.garsavex.analytics.AnalyticsManager
import com.garsavex.helpers.TwLog
import com.garsavex.helpers.UserSharedPreferences
import com.garsavex.helpers.coroutines.Asyncer

class FirebaseDeeplinker : Deeplinker {

    override fun initialize(context: Context) { /* no - op */}

    override fun handleDeeplink(
        intent: Intent,
        activity: AppCompatActivity?,
        listener: DeeplinkListener?
    ) {
        FirebaseDynamicLinks.getInstance()
                .getDynamicLink(intent)
                .addOnSuccessListener {
                    // A null result means the intent carried no dynamic link.
                    if (it == null) {
                        TwLog.i(javaClass, "No dynamic link associated with intent: $intent")
                        listener?.onProcessed(null)
                        return@addOnSuccessListener
                    }

                    TwLog.i(javaClass, "Received deeplink: ${it.link.toString()}")
                    val sharedPreferences = UserSharedPreferences.get()
                    if (sharedPreferences.isFirstStartup()) {
                        // Inside run the parameter value is this, so a missing or blank campaign
                        // is skipped without logging.
                        it.link.getQueryParameter("utm_campaign").run {
                            if (!isNullOrBlank())
                                AnalyticsManager.getInstance().logDeeplinkAppInstalled(this)
                        }
                    }

                    // Without an activity there is nothing to route into.
                    if (activity == null) {
                        listener?.onProcessed(null)
                        return@addOnSuccessListener
                    }

                    // The link is parsed into a new Intent with flags 0, so the router sees the
                    // dynamic link's target URI rather than the original launch intent.
                    Asyncer.doAsync(
                        RouteIntentAsync(
                            UriPathIntentRouter(),
                            Intent.parseUri(it.link.toString(), 0),
                            activity,
                            listener
                        )
                    )
                }
                .addOnFailureListener {
                    listener?.onProcessed(null)
                    TwLog.e(javaClass, "Error trying to obtain dynamic link for intent: $intent")
                }
    }
}
