/*
 * Parses an XML user-data reply with SAX: the attributes of the response element fill a shared
 * UserData builder and userId, and each consent element adds a PrivacyConsent to a list. The list
 * is given to the builder only in endDocument, so userData includes the consents only after
 * parsing has finished. Each read of userData calls build on the same builder again.
 */
package com.garsavex.network.api

import com.garsavex.account.UserData
import com.garsavex.activities.privacy.PrivacyConsent
import com.garsavex.activities.privacy.PrivacyConsentType
import com.garsavex.helpers.TwLog
import com.garsavex.network.TwHttpResponse
import org.xml.sax.Attributes
import org.xml.sax.SAXException
import java.util.Date

class GetUserDataResponse(request: ApiRequest<out ApiResponse>, httpResponse: TwHttpResponse?, exception: Exception?) : XmlResponse(request, httpResponse, exception) {

    private val builder = UserData.Builder()
    private val consents = ArrayList<PrivacyConsent>()

    val userData: UserData
        get() {
            return builder.build()
        }

    var userId: Long = 0

    override fun newContentHandler(): SAXContentHandler {
        return object : SAXContentHandler() {
            @Throws(SAXException::class)
            override fun doStartElement(uri: String, localName: String, qName: String,
                                        atts: Attributes) {

                if (localName == "response") {
                    // date_of_birth is in seconds, and 0 maps to a null date. For example, 86400
                    // becomes Date(86400000), one day after the epoch. has_password counts as true
                    // only when it parses to 1.
                    this@GetUserDataResponse.userId = parseLong(atts.getValue("user_id"), 0)
                    val v = parseLong(atts.getValue("date_of_birth"), 0)
                    this@GetUserDataResponse.builder.setUsername(atts.getValue("username"))
                            .setEmail(atts.getValue("email"))
                            .setFirstName(atts.getValue("firstname"))
                            .setLastName(atts.getValue("lastname"))
                            .setDateOfBirth(if (v == 0L) null else Date(v * 1000))
                            .setProfilePictureUrl(atts.getValue("profile_pic"))
                            .setHasPassword(parseInt(atts.getValue("has_password"), 0) == 1)
                            .setPasswordHint(atts.getValue("password_hint"))
                } else if (localName == "consent") {
                    // A missing ID falls back to -1. Any ID that fromId maps to UNKNOWN is logged
                    // and skipped, not stored.
                    val consentId = parseInt(atts.getValue("consent_type_id"), -1)
                    val type = PrivacyConsentType.fromId(consentId)
                    if (type != PrivacyConsentType.UNKNOWN) {
                        // Only a granted value of 1 means granted. Any other value, or a missing
                        // one, gives false.
                        this@GetUserDataResponse.consents.add(PrivacyConsent(type.id, parseInt(atts.getValue("granted"), 0) == 1))
                    } else {
                        TwLog.w(GetUserDataResponse::class.java, "Skipping unknown consent type ID: " + consentId)
                    }
                }
            }

            override fun endDocument() {
                // The collected consents are set once, after every consent element has been seen,
                // and before the base class finishes the document.
                this@GetUserDataResponse.builder.setPrivacyConsents(consents)

                super.endDocument()
            }
        }
    }

}
