/*
 * Single-method test over one element, true when it matches.
 */
package com.garsavex.helpers.filtering;

/**
 * Tells whether an element matches.
 */
public interface Predicate<T> {
    boolean apply(T t);
}
