/*
 * Maps an element of type S to its key of type T.
 */
package com.garsavex.helpers;

/**
 * Selects the key of an element, for grouping or indexing.
 */
public interface KeySelector<S, T> {
    T apply(S source);
}
