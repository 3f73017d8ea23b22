/*
 * Holds one cookie as a serializable data class whose equality and hash depend only on name and
 * domain.
 */
package com.garsavex.network

import java.io.Serializable

/**
 * Marshallable cookie structure.
 *
 */
data class TwCookie
(
    val name : String,
    val value : String,
    val expires : Long? = null,
    val domain : String? = null,
    val path : String? = null,
    val secure : Boolean = false
) : Serializable
{
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TwCookie

        if (name != other.name) return false
        if (domain != other.domain) return false

        return true
    }

    override fun hashCode(): Int {
        var result = name.hashCode()
        // Hashes only name and domain, matching equals, so cookies differing in value or expiry
        // collide in sets and maps; a null domain hashes as 0.
        result = 31 * result + (domain?.hashCode() ?: 0)
        return result
    }

    companion object
    {
        // Fixed id that Java serialization checks when reading a cookie back.
        private const val serialVersionUID = 1
    }
}
