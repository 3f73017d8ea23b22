package com.elnevia;

/**
 * Stands in for the Kotlin runtime's Lambda base class of a lambda taking an int.
 */
public abstract class IntLambdaBase extends LambdaBase implements IndexFunction<Object, UnitValue> {
}
