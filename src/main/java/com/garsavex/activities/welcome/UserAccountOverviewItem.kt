package com.garsavex.activities.welcome

import com.garsavex.account.User

data class UserAccountOverviewItem(
    val user: User?,
    val lastSignedInEmail: String,
) {
    // Equality is decided by the class alone, not by the contained values
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Any two items compare equal and share one hash, whatever user or email they hold.
        return javaClass == other?.javaClass
    }

    override fun hashCode(): Int = javaClass.hashCode()
}
