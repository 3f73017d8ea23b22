package com.elnevia;

/**
 * Stands in for the Kotlin runtime's Function marker interface.
 */
public interface FunctionMarker {
}
