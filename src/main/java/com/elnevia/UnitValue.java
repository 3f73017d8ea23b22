/*
 * Single instance held in INSTANCE; the private constructor prevents others.
 */
package com.elnevia;

/**
 * Stands in for Kotlin's Unit: the value returned by functions that return nothing.
 */
public final class UnitValue {
    public static final UnitValue INSTANCE = new UnitValue();

    private UnitValue() {
    }
}
