package com.garsavex.helpers.filtering

/**
 * Duration bounds in seconds for one fact type.
 */
data class DurationRangeFactFilterOption(
        override val factType: Int,
        val minSeconds: Long,
        val maxSeconds: Long) : FactFilterOption()
