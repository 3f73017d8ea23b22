/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.elnevia;

public final class InvalidWordsException extends RuntimeException{
    public InvalidWordsException(String message) {
        super(message);
    }
}
