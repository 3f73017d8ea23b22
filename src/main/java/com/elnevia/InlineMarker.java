package com.elnevia;

/**
 * Stands in for the Kotlin runtime's inline marker; only its instance is referenced.
 */
public final class InlineMarker {
    public static final InlineMarker INSTANCE = new InlineMarker();

    private InlineMarker() {
    }
}
