/*
 * Filter entry for a price range in eurocents; the mutable selection starts as the full range.
 */
package com.garsavex.helpers.filtering

data class PriceRangeFactFilterItem (
        override val factType: Int,
        val minEurocents: Long,
        val maxEurocents: Long,
        var selectedMin: Long = minEurocents,
        var selectedMax: Long = maxEurocents) : FactFilterItem() {

    /**
     * Equality and hash use only factType, so changing the selected bounds never changes equality.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as PriceRangeFactFilterItem

        if (factType != other.factType) return false

        return true
    }

    override fun hashCode(): Int {
        return factType
    }
}
