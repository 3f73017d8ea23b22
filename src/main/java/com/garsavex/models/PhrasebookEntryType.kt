/*
 * Maps the integer type column of phrasebook entries to named kinds, with UNKNOWN as the fallback.
 */
package com.garsavex.models

enum class PhrasebookEntryType(val id: Int) {
    UNKNOWN(-1),
    HEADER(1),
    PHRASE(2);

    companion object {
        @JvmStatic
        fun fromId(id: Int) : PhrasebookEntryType {
            PhrasebookEntryType.values().forEach {
                if (it.id == id) {
                    return it
                }
            }

            // Reached for any id other than -1, 1 or 2; for example, 0 returns UNKNOWN.
            return UNKNOWN
        }
    }
}
