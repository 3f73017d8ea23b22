/*
 * Keeps one index that starts at zero and only grows, so each instance makes a single pass over
 * the array.
 */
package com.garsavex.helpers;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Iterator over an array, from the first element to the last, reading the array as it goes.
 */
class ArrayIterator<T> implements Iterator<T> {
    private final T[] array;
    private int index;

    ArrayIterator(final T[] array) {
        this.array = array;
    }

    @Override
    public boolean hasNext() {
        return index < array.length;
    }

    @Override
    public T next() {
        // Past the end it throws NoSuchElementException, as the Iterator contract requires,
        // instead of letting an ArrayIndexOutOfBoundsException escape.
        if (index >= array.length) {
            throw new NoSuchElementException();
        }
        return array[index++];
    }
}
