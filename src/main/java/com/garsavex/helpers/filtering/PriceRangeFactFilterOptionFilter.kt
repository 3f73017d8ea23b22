/*
 * Predicate that is true only for PriceRangeFactFilterOption instances, so null gives false.
 */
package com.garsavex.helpers.filtering

internal object PriceRangeFactFilterOptionFilter : (Any?) -> Boolean {
    override fun invoke(value: Any?): Boolean {
        return value is PriceRangeFactFilterOption
    }
}
