/*
 * A callback that returns one primitive boolean per object, avoiding boxing.
 */
package com.garsavex.helpers;

/**
 * Extracts a boolean property from an object, e.g. the value to sort by.
 */
public interface BooleanPropertyExtractor<T> {
    boolean extract(T object);
}
