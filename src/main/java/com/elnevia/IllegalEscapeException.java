/*
 * Extends IllegalArgumentException, so code catching that or RuntimeException also catches this
 * exception.
 */
package com.elnevia;

/**
 * Thrown by Unescaper for a backslash escape it cannot resolve, naming the input and the index of
 * the backslash.
 */
public final class IllegalEscapeException extends IllegalArgumentException {
    public IllegalEscapeException(String input, int index) {
        super("Illegal escape at index " + index + " in: " + input);
    }
}
