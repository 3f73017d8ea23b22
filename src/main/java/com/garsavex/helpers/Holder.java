/*
 * get returns null until set is first called; each set replaces the previous value.
 */
package com.garsavex.helpers;

/**
 * A mutable slot for one value, so an anonymous class can hand a result back to its caller.
 */
public final class Holder<T> {
    private T value;

    public void set(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
