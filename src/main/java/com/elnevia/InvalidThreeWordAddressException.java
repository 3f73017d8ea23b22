/*
 * Unchecked exception carrying only a message, so callers need no throws clause.
 */
package com.elnevia;

public class InvalidThreeWordAddressException extends RuntimeException {
    public InvalidThreeWordAddressException(String message) {
        super(message);
    }
}
