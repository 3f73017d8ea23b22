/*
 * Fold step that also receives the element's position; its result becomes acc for the next call.
 */
package com.garsavex.helpers;

/**
 * Indexed folding function: takes the position of the next element, the element and the running
 * value, and returns the new running value.
 */
public interface IndexedAccumulator<T, R> {
    R apply(int index, T element, R acc);
}
