/*
 * Decodes stored URL kind ids. Only 1 is named, and every other id resolves to UNKNOWN.
 */
package com.garsavex.models

enum class PhrasebookUrlType(val id: Int) {
    UNKNOWN(-1),
    PHRASE_AUDIO_TAR(1);

    companion object {
        @JvmStatic
        fun fromId(id: Int) : PhrasebookUrlType {
            PhrasebookUrlType.values().forEach {
                if (it.id == id) {
                    return it
                }
            }

            return UNKNOWN
        }
    }
}
