/*
 * Parses icon names into constants and falls back to NONE.
 */
package com.garsavex.models

enum class ProductDescriptionItemIcon {
    NONE,
    CHECKMARK,
    CROSS;

    companion object {
        @JvmStatic
        fun from(name: String): ProductDescriptionItemIcon {
            values().forEach {
                // Only lowercase input matches: "checkmark" gives CHECKMARK, but "Checkmark" falls
                // through to NONE.
                if (it.name.toLowerCase() == name) {
                    return@from it
                }
            }

            return NONE
        }
    }
}
