/*
 * Holds two int constants; the protected constructor limits construction to this package.
 */
package com.elnevia;

public final class ResultKind {

    public final static int ONE = 1;
    public final static int TWO = 2;

    protected ResultKind() {};


}
