/*
 * Sort override parsed from a string id; fromId returns NONE for any unknown id.
 */
package com.garsavex.helpers.filtering

enum class SortCriterionOverride(@JvmField val id: String) {
    NONE("none"),
    SEQ_ORDER("seqorder");

    companion object {
        @JvmStatic
        fun fromId(id: String): SortCriterionOverride =
                values().firstOrNull { it.id == id } ?: NONE
    }
}
