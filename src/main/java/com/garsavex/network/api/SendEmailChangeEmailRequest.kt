/*
 * Builds the API request that asks the server to send an email-change email to the address given
 * as new_email. The constructor takes language before context but passes them to the base class as
 * context, language.
 */
package com.garsavex.network.api

import android.content.Context
import com.garsavex.R
import com.garsavex.models.Language
import com.garsavex.network.TwHttpResponse

class SendEmailChangeEmailRequest(email: String, language: Language, context: Context) : ApiRequest<SendEmailChangeEmailResponse>(context, language) {

    init {
        addQueryParam("new_email", email)
    }


    override fun buildResponse(httpResponse: TwHttpResponse?, exception: Exception?): SendEmailChangeEmailResponse {
        return SendEmailChangeEmailResponse(this, httpResponse, exception)
    }

    override fun getMethodNameResourceId(): Int {
        return R.string.network_api_user_mgmt_send_email_change_email
    }

}
