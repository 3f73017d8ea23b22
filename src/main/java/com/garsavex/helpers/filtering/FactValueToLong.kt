/*
 * Parses a fact's value as a Long, giving null when it does not parse.
 */
package com.garsavex.helpers.filtering

import com.garsavex.models.Fact

internal object FactValueToLong : (Fact) -> Long? {
    override fun invoke(it: Fact): Long? {
        return it.value.toLongOrNull()
    }
}
