/*
 * Requests tours related to a list of location IDs, sent as one comma-joined location_ids
 * parameter. For example, [3, 17] becomes "3,17", and an empty list sends an empty string. The
 * same list is passed to the RelatedToursResponse it builds.
 */
package com.garsavex.network.api

import android.content.Context
import com.garsavex.R
import com.garsavex.models.Language
import com.garsavex.network.TwHttpResponse

class RelatedToursRequest(val locationIds: List<Int>, context: Context, language: Language) : ApiRequest<RelatedToursResponse>(context, language) {

    init {
        addQueryParam("location_ids", locationIds.joinToString(","))
    }


    override fun buildResponse(httpResponse: TwHttpResponse?, exception: Exception?): RelatedToursResponse {
        return RelatedToursResponse(locationIds, this, httpResponse, exception)
    }


    override fun getMethodNameResourceId(): Int {
        return R.string.network_api_get_related_tours
    }

}
