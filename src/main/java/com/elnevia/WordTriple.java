/*
 * Adds only a constructor that passes its three ints to Triple.
 */
package com.elnevia;

/**
 * The Triple that CoordinateConverter.toTriple returns; the same thing under a second name.
 */
public final class WordTriple extends Triple {
    public WordTriple(int a, int b, int c) {
        super(a, b, c);
    }
}
