/*
 * Price range filter option for one fact type, with bounds in eurocents.
 */
package com.garsavex.helpers.filtering

data class PriceRangeFactFilterOption(
        override val factType: Int,
        val minEurocents: Long,
        val maxEurocents: Long) : FactFilterOption()
