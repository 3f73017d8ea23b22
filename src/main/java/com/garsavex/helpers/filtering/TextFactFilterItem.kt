/*
 * text becomes formattedValue, the label shown, while value is the raw fact value; enabled is a
 * var so the tag can be toggled in place.
 */
package com.garsavex.helpers.filtering

/**
 * One value of a text fact, shown as a tag; enabled starts as whether a saved filter holds the
 * value.
 */
class TextFactFilterItem(
        override val factType: Int,
        val value: String,
        text: String,
        isConfirmed: Boolean) : FactFilterItem() {

    val formattedValue: String = text
    var enabled: Boolean = isConfirmed

    /**
     * Equality and hash use the fact type and the value, so one value appears once per fact type.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as TextFactFilterItem

        // Example: two items for fact type 3 with value "a" are equal even when their formatted
        // text or enabled state differ.
        return factType == other.factType && value == other.value
    }

    override fun hashCode(): Int {
        return 31 * factType + value.hashCode()
    }
}
