/*
 * Maps consent types to numeric ids and a per-user flag, set only on NEWSLETTER, with lookups by
 * id or name that fall back to UNKNOWN instead of throwing.
 */
package com.garsavex.activities.privacy

import kotlin.jvm.JvmField
import kotlin.jvm.JvmStatic

/**
 * Possible privacy consent types that needs user to consent to.
 */
enum class PrivacyConsentType(@JvmField val id: Int,
                               @JvmField val userSpecific: Boolean) {

    UNKNOWN(-1, false),
    NOTIFICATIONS(1, false),
    LOCATION(2, false),
    FIREBASE_ANALYTICS(3, false),
    FIREBASE_CRASHLYTICS(4, false),
    FIREBASE_REMOTE_CONFIG(5, false),
    GOOGLE_ANALYTICS(6, false),
    ADJUST(7, false),
    NEWSLETTER(8, true);

    companion object {
        @JvmStatic
        fun fromId(id: Int): PrivacyConsentType {
            // For example, fromId(3) yields FIREBASE_ANALYTICS, while fromId(0) matches no
            // constant and yields UNKNOWN.
            for (type in values()) {
                if (type.id == id) {
                    return type
                }
            }

            return UNKNOWN
        }

        /**
         * Resolves privacy consent type from given [name] - compares lower-case definitions.
         */
        @JvmStatic
        fun fromName(name: String): PrivacyConsentType {
            for (type in values()) {
                // Both sides are lower-cased with the default locale, so "newsletter" and
                // "NEWSLETTER" both resolve to NEWSLETTER.
                if (type.name.toLowerCase() == name.toLowerCase()) {
                    return type
                }
            }

            return UNKNOWN
        }
    }
}
