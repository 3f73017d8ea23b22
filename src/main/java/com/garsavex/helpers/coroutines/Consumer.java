/*
 * Single-method callback that takes one value and returns nothing.
 */
package com.garsavex.helpers.coroutines;

/**
 * Receives a result, e.g. on the main thread once background work is done.
 */
public interface Consumer<T> {
    void consume(T t);
}
