/*
 * A function type whose apply takes an R and a T and returns a T.
 */
package com.garsavex.helpers;

public interface Accumulator<R,T> {
    T apply(R r, T t);
}
