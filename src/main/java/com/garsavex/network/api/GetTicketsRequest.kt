/*
 * Builds the API request that fetches one order's tickets by order number and verification code.
 * The ApiRequest constructor runs first, then the init block appends the order's query parameters.
 * The response wraps the reply in a GetTicketsResponse.
 */
package com.garsavex.network.api

import android.content.Context
import com.garsavex.R
import com.garsavex.models.Language
import com.garsavex.network.TwHttpResponse

/**
 * @param orderNumber the order number
 * @param verificationCode the verification code
 * @param debugForceProcessing for debugging; force an "PROCESSING" state response
 */
class GetTicketsRequest
    (
    val orderNumber: String,
    verificationCode: String,
    context: Context,
    language: Language,
    debugForceProcessing: Boolean = false
    )
    : ApiRequest<GetTicketsResponse>(context, language)
{
    init
    {
        addQueryParam("order_number", orderNumber)
        addQueryParam("verification_code", verificationCode)
        // Sent as 1 or 0, so the default false yields 0.
        addQueryParam("debug_force_processing_state", if (debugForceProcessing) 1 else 0)
    }

    override fun buildResponse(httpResponse: TwHttpResponse?, exception: Exception?): GetTicketsResponse
    {
        // Passes itself so the response can copy orderNumber onto each parsed ticket.
        return GetTicketsResponse(this, httpResponse, exception)
    }

    override fun getMethodNameResourceId(): Int
    {
        return R.string.network_api_get_tickets
    }
}
