/*
 * fromFact trims the value and parses a whole number: " 90 " gives [DurationFact(90)], while
 * "1.5", "1:30" or a null value give null.
 */
package com.garsavex.helpers.filtering

import com.garsavex.models.Fact

/**
 * A duration read from a duration fact, in seconds.
 */
data class DurationFact(val durationSeconds: Long) {

    companion object {
        /**
         * A duration fact's value is its length in seconds, as DecorationHelper.getDurationText reads
         * duration facts; null when the value is no such number.
         */
        @JvmStatic
        fun fromFact(fact: Fact): List<DurationFact>? =
                fact.value?.trim()?.toLongOrNull()?.let { listOf(DurationFact(it)) }
    }
}
