/*
 * Bundles one consent with the texts and switch state shown for it, with identity reduced to the
 * consent type.
 */
package com.garsavex.activities.privacy

data class PrivacyConsentItem(
        val consent: PrivacyConsent,
        val title: String,
        val grantDescription: String,
        val revokeDescription: String,
        val grantButtonText: String,
        val revokeButtonText: String,
        val switchEnabled: Boolean
) {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PrivacyConsentItem

        // Only the type is compared, so items that differ in granted state or texts still count as
        // equal.
        if (consent.type != other.consent.type) return false

        return true
    }

    override fun hashCode(): Int {
        return consent.type.hashCode()
    }
}
