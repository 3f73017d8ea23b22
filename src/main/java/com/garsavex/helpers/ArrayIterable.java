/*
 * Wraps an array as an Iterable for for-each loops. Instances come only from the package-private
 * of factory, and each iterator call creates a new ArrayIterator over the held array.
 */
package com.garsavex.helpers;

import androidx.annotation.NonNull;

import java.util.Iterator;

public class ArrayIterable<T> implements Iterable<T> {
    private final T[] array;

    private ArrayIterable(final T[] array) {
        this.array = array;
    }

    @Override
    @NonNull
    public Iterator<T> iterator() {
        return new ArrayIterator<>(array);
    }

    static <T> ArrayIterable<T> of(final T[] array) {
        return new ArrayIterable<>(array);
    }
}
