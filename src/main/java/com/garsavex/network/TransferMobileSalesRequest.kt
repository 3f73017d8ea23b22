/*
 * Builds an API request that sends the source UA hash and partner id as query parameters and takes
 * its method name from a string resource. The request wraps the HTTP result, or the exception, in
 * a TransferMobileSalesResponse.
 */
package com.garsavex.network

import android.content.Context
import com.garsavex.R
import com.garsavex.models.Language
import com.garsavex.network.api.ApiRequest

class TransferMobileSalesRequest(context: Context, language: Language, fromUaHash: String, fromPartnerId: Int): ApiRequest<TransferMobileSalesResponse>(context, language) {
    init {
        addQueryParam("from_ua_hash", fromUaHash)
        addQueryParam("from_partner_id", fromPartnerId)
    }

    /**
     * Passes the HTTP response and any exception unchanged to the response type.
     */
    override fun buildResponse(httpResponse: TwHttpResponse?, exception: Exception?): TransferMobileSalesResponse {
        return TransferMobileSalesResponse(this, httpResponse, exception)
    }

    override fun getMethodNameResourceId() = R.string.network_api_tripcloud_transfer_mobile_sales
}
