/*
 * Reads a related-tours reply by handing parsing to an inner TourDataResponse built over the same
 * HTTP response and exception. It exposes that inner object's tours. The inner TourDataRequest
 * gets an empty ID list, and locationIds is only stored.
 */
package com.garsavex.network.api

import android.content.Context
import com.garsavex.models.Language
import com.garsavex.models.Tour
import com.garsavex.network.TwHttpResponse

class RelatedToursResponse(val locationIds: List<Int>, request: ApiRequest<RelatedToursResponse>, response: TwHttpResponse?, exception: Exception?) : XmlResponse(request, response, exception) {

    private val tourDataResponse: TourDataResponse

    init {
        val ids = listOf<String>()
        tourDataResponse = TourDataResponse(true, TourDataRequest(ids, true, context, language), httpResponse, exception)
    }

    val tours: List<Tour>
        get() = tourDataResponse.tours


    override fun newContentHandler(): SAXContentHandler {
        return tourDataResponse.newContentHandler()
    }

}
