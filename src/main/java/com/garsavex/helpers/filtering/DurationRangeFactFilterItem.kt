/*
 * Holds the fact's bounds and the user's current selection, which starts at the full range and
 * changes in place through the var fields.
 */
package com.garsavex.helpers.filtering

/**
 * A duration fact filter shown as a range bar, in seconds, alike to PriceRangeFactFilterItem.
 */
data class DurationRangeFactFilterItem(
        override val factType: Int,
        val minSeconds: Long,
        val maxSeconds: Long,
        var selectedMin: Long = minSeconds,
        var selectedMax: Long = maxSeconds) : FactFilterItem() {

    /**
     * Equality and hash use only factType, as for PriceRangeFactFilterItem.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as DurationRangeFactFilterItem

        // Items with the same factType are equal whatever their bounds or selection, so a hash set
        // keeps one item per fact type.
        return factType == other.factType
    }

    override fun hashCode(): Int {
        return factType
    }
}
