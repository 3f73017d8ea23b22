/*
 * Callback taking an int index; its one method uses neither type parameter.
 */
package com.elnevia;

/**
 * Stands in for the Kotlin runtime's function type specialised for an int argument.
 */
public interface IndexFunction<P, R> {
    void decodeAt(int index);
}
