/*
 * A checked exception, so decoding callers must handle invalid input; it keeps the underlying
 * cause.
 */
package com.garsavex.helpers;

/**
 * Thrown when a string is not valid Base64.
 */
public class Base64DecoderException extends Exception {
    public Base64DecoderException(String message, Throwable cause) {
        super(message, cause);
    }
}
