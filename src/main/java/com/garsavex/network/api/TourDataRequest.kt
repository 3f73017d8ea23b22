/*
 * Asks for data on a set of tours by their full ids and hands the save flag on to the response it
 * builds.
 */
package com.garsavex.network.api

import android.content.Context
import com.garsavex.R
import com.garsavex.models.Language
import com.garsavex.network.TwHttpResponse

class TourDataRequest(fullTourIds: List<String>,
                      private val saveDataToDb: Boolean,
                      context: Context,
                      language: Language) : ApiRequest<TourDataResponse>(context, language) {

    init {
        // All ids go into one parameter, for example ["a", "b"] becomes "a,b".
        addQueryParam("full_tour_ids", fullTourIds.joinToString(","))
    }

    override fun buildResponse(httpResponse: TwHttpResponse?, exception: Exception?): TourDataResponse = TourDataResponse(saveDataToDb, this, httpResponse, exception)

    override fun getMethodNameResourceId(): Int
        = R.string.network_api_get_tour_data
}
