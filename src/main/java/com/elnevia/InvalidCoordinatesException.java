/*
 * Unchecked exception that CoordinateConverter throws for latitude or longitude outside ±90/±180.
 */
package com.elnevia;

public final class InvalidCoordinatesException extends RuntimeException{
    public InvalidCoordinatesException(String message) {
        super(message);
    }
}
