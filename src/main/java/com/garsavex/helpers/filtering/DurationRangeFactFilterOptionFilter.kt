/*
 * Predicate that is true only for DurationRangeFactFilterOption instances, so null gives false.
 */
package com.garsavex.helpers.filtering

internal object DurationRangeFactFilterOptionFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is DurationRangeFactFilterOption
    }
}
