/*
 * Builds a request that reports which privacy consents are granted and which are revoked, signed
 * with a hash parameter. The constructor splits the consents into two comma-separated id lists,
 * hashes them together with the ass value and four query parameters, and stores all three in a
 * form body. The reply is built by StoreConsentResponse.
 */
package com.garsavex.network.api

import android.content.Context
import com.garsavex.R
import com.garsavex.activities.privacy.PrivacyConsent
import com.garsavex.api.ApiManager
import com.garsavex.helpers.StringUtils
import com.garsavex.models.Language
import com.garsavex.network.FormBody
import com.garsavex.network.TwHttpResponse
import java.security.NoSuchAlgorithmException

class StoreConsentRequest(
        consents: Collection<PrivacyConsent>,
        context: Context,
        language: Language
) : ApiRequest<StoreConsentResponse>(context, language) {

    init {
        // Each list keeps the order of the collection, so granted ids 3 and 7 give "3,7", and a
        // side with no consents becomes an empty parameter.
        val parameterGrant = consents.filter { it.granted }
                .map { it.type.id.toString() }
                .joinToString(separator = ",")
        val parameterRevoke = consents.filter { !it.granted }
                .map { it.type.id.toString() }
                .joinToString(separator = ",")

        val apiManager = ApiManager.getInstance()
        val ass = apiManager.ass
        // the hmac covers the shared value, the common query params and both consent lists
        val baseString = StringBuilder(ass)
                .append(queryParam("ua_hash"))
                .append(queryParam("app_identifier"))
                .append(queryParam("market_id"))
                .append(queryParam("app_version"))
                .append(parameterGrant)
                .append(parameterRevoke)
                .toString()

        // Any change to the append order above changes the digest, and a missing algorithm makes
        // the constructor throw, so no request object is created.
        val parameterHmac = try {
            StringUtils.sha256_base64(baseString)
        } catch (ex: NoSuchAlgorithmException) {
            throw IllegalStateException("Could not generate hmac!", ex)
        }

        requestBody = FormBody("grant" to parameterGrant,
                "revoke" to parameterRevoke,
                "hmac" to parameterHmac)
    }

    override fun buildResponse(httpResponse: TwHttpResponse?, exception: Exception?): StoreConsentResponse
            = StoreConsentResponse(this, httpResponse, exception)

    override fun getMethodNameResourceId(): Int
        = R.string.network_api_store_consent
}
