/*
 * A callback that returns one primitive float per object, avoiding boxing.
 */
package com.garsavex.helpers;

/**
 * Extracts a float property from an object, e.g. the value to sort by.
 */
public interface FloatPropertyExtractor<T> {
    float extract(T object);
}
