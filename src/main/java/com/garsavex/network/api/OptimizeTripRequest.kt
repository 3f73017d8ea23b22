/*
 * Builds the API request that asks the server to optimize one trip day, identified by its day
 * separator UUID, for a way of travel. Its reply is parsed by OptimizeTripResponse.
 */
package com.garsavex.network.api

import android.content.Context
import com.garsavex.R
import com.garsavex.map.provider.MapProvider.TransportType
import com.garsavex.models.Language
import com.garsavex.network.TwHttpResponse
import java.util.UUID

class OptimizeTripRequest(daySeparatorId: UUID, transportType: TransportType, context: Context,
                          language: Language) : ApiRequest<OptimizeTripResponse>(context, language) {

    init {
        addQueryParam("day", daySeparatorId.toString())
        addQueryParam("transport_type", transportTypeToString(transportType))
    }

    /**
     * Collapses the routing variants into the three mode names sent as transport_type. All three
     * car modes send "car", all three bicycle modes send "bicycle", and PEDESTRIAN sends
     * "pedestrian".
     */
    private fun transportTypeToString(transportType: TransportType): String {
        when (transportType) {
            TransportType.CAR_SHORTEST, TransportType.CAR_FASTEST, TransportType.CAR_EFFICIENT -> return "car"
            TransportType.BICYCLE_FASTEST, TransportType.BICYCLE_SHORTEST, TransportType.BICYCLE_QUIETEST -> return "bicycle"
            TransportType.PEDESTRIAN -> return "pedestrian"
        }
    }

    override fun buildResponse(httpResponse: TwHttpResponse?, exception: Exception?): OptimizeTripResponse {
        return OptimizeTripResponse(this, httpResponse, exception)
    }

    override fun getMethodNameResourceId(): Int {
        return R.string.network_api_tripcloud_optimize_trip
    }

}
