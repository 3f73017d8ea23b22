/*
 * Parses description kinds by their lowercase name. Unmatched text, such as "Value" with a capital
 * letter, yields NONE.
 */
package com.garsavex.models

enum class ProductDescriptionType {
    NONE,
    DEFAULT,
    VALUE,
    FREE;

    companion object {
        @JvmStatic
        fun from(name: String): ProductDescriptionType {
            values().forEach {
                if (it.name.toLowerCase() == name) {
                    return@from it
                }
            }

            return NONE
        }
    }
}
