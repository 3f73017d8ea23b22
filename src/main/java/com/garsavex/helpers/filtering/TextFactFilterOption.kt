package com.garsavex.helpers.filtering

/**
 * The text values of one fact type that a place must have one of.
 */
data class TextFactFilterOption(
        override val factType: Int,
        val values: Set<String>) : FactFilterOption()
