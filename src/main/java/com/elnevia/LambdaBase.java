/*
 * Subclasses implement apply on untyped Object arguments and results.
 */
package com.elnevia;

/**
 * Stands in for the Kotlin runtime's Lambda base class: a function of one argument.
 */
public abstract class LambdaBase {
    public abstract Object apply(Object argument);
}
