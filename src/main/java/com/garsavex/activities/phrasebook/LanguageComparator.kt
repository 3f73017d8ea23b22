package com.garsavex.activities.phrasebook

/**
 * Orders the given language before all other languages.
 */
class LanguageComparator(private val language: String) : Comparator<String> {
    /**
     * Any two other languages compare equal, so a stable sort keeps their existing order.
     */
    override fun compare(lhs: String, rhs: String): Int =
        if (lhs == language) -1 else if (rhs == language) 1 else 0
}
