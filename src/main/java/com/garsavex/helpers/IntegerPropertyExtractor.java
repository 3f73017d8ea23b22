/*
 * Maps an object to an int, returned as a primitive without boxing.
 */
package com.garsavex.helpers;

/**
 * Extracts an int property from an object, e.g. the value to sort by.
 */
public interface IntegerPropertyExtractor<T> {
    int extract(T object);
}
