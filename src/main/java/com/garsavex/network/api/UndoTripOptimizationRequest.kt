/*
 * Asks the server to undo the optimisation of one trip day, identified by the UUID of its day
 * separator.
 */
package com.garsavex.network.api

import android.content.Context
import com.garsavex.R
import com.garsavex.models.Language
import com.garsavex.network.TwHttpResponse
import java.util.UUID

class UndoTripOptimizationRequest(
    daySeparatorId: UUID,
    context: Context,
    language: Language
) : ApiRequest<UndoTripOptimizationResponse>(context, language) {
    init {
        // The UUID is sent in its standard hyphenated string form.
        addQueryParam("day", daySeparatorId.toString())
    }

    override fun buildResponse(httpResponse: TwHttpResponse?, exception: Exception?): UndoTripOptimizationResponse = UndoTripOptimizationResponse(this, httpResponse, exception)

    override fun getMethodNameResourceId(): Int = R.string.network_api_tripcloud_optimize_trip_undo
}
