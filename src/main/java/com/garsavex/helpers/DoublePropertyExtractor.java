/*
 * A callback that returns one primitive double per object, avoiding boxing.
 */
package com.garsavex.helpers;

/**
 * Extracts a double property from an object, e.g. the value to sort by.
 */
public interface DoublePropertyExtractor<T> {
    double extract(T object);
}
