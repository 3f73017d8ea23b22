package com.garsavex.extensions.java.collection

import com.garsavex.helpers.CollectionUtils

/**
 * Sorts the whole collection to take both ends; an empty input yields null to null.
 */
fun <T : Comparable<T>> Iterable<T>.minAndMax(): Pair<T?, T?> {
    val newList = this.sorted()
    return newList.firstOrNull() to newList.lastOrNull()
}

/**
 * Sorting a sequence buffers every element into a list, so both ends are read from that list.
 */
fun <T : Comparable<T>> Sequence<T>.minAndMax(): Pair<T?, T?> {
    val newSequence = this.sorted().toList()
    return newSequence.firstOrNull() to newSequence.lastOrNull()
}

fun List<Any>.interleave(second: List<Any>): List<Any> = CollectionUtils.interleave(this, second)
