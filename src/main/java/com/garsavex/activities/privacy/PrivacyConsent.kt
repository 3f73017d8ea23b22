/*
 * Holds a granted flag and resolves the numeric type id to an enum when constructed.
 */
package com.garsavex.activities.privacy

import java.io.Serializable

import kotlin.jvm.JvmField

data class PrivacyConsent(private val typeId: Int, @JvmField val granted: Boolean) : Serializable {
    @JvmField
    val type: PrivacyConsentType = PrivacyConsentType.fromId(typeId)
}
