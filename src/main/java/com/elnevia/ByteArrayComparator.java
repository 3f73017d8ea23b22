/*
 * Orders byte arrays lexicographically as unsigned bytes, with a shorter array placed before any
 * longer one it prefixes. {0x01} sorts before {0xFF} because 1 - 255 is negative.
 */
package com.elnevia;

import java.util.Comparator;

enum ByteArrayComparator implements Comparator<byte[]> {
    INSTANCE;

    public final int compare(byte[] a, byte[] b) {
        int len = Math.min(a.length, b.length);
        for (int i = 0; i < len; i++) {
            int diff = (a[i] & 255) - (b[i] & 255);
            if (diff != 0) {
                return diff;
            }
        }
        return a.length - b.length;
    }
}
