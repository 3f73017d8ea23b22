/*
 * Sends a device location to the server as query parameters: latitude, longitude, accuracy and,
 * for a recognised provider, its name.
 */
package com.garsavex.network.api

import android.content.Context
import android.location.Location
import com.garsavex.R
import com.garsavex.network.TwHttpResponse

/**
 * Uses the ApiRequest constructor that takes only a context, so no language is passed.
 */
class StoreLocationRequest(location: Location, context: Context) : ApiRequest<StoreLocationResponse>(context) {
    init {
        addQueryParam("latitude", location.latitude)
        addQueryParam("longitude", location.longitude)
        addQueryParam("accuracy", location.accuracy)
        val providerParam = providerName(location.provider)
        // An unknown or null provider leaves the provider parameter out rather than sending it
        // empty.
        if (providerParam != null) {
            addQueryParam("provider", providerParam)
        }
    }

    override fun buildResponse(httpResponse: TwHttpResponse?, exception: Exception?): StoreLocationResponse = StoreLocationResponse(this, httpResponse, exception)

    override fun getMethodNameResourceId(): Int = R.string.network_api_store_location

    // only known providers are sent to the server
    private fun providerName(provider: String?): String? {
        // Each known name maps to itself, for example "gps" stays "gps".
        return when (provider) {
            "network" -> "network"
            "gps" -> "gps"
            "passive" -> "passive"
            "fused" -> "fused"
            else -> null
        }
    }
}
