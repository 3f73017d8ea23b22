/*
 * Non-instantiable holder whose comparator method returns ByteArrayComparator.INSTANCE on every
 * call instead of creating a comparator.
 */
package com.elnevia;

import java.util.Comparator;

/**
 * The unsigned lexicographic byte-array order under the name BinaryWordList asks for; the order
 * itself is ByteArrayComparator.
 */
final class ByteArrayOrder {
    private ByteArrayOrder() {
    }

    static Comparator<byte[]> comparator() {
        return ByteArrayComparator.INSTANCE;
    }
}
