/*
 * Maps an object to a value of type R, the generic counterpart of IntegerPropertyExtractor.
 */
package com.garsavex.helpers;

/**
 * Extracts a property of type R from an object, e.g. the value to sort by.
 */
public interface ObjectPropertyExtractor<T, R> {
    R extract(T object);
}
