/*
 * Wraps android.util.Base64. Encoding uses NO_WRAP, so the output has no line breaks. Decoding
 * turns the platform's IllegalArgumentException into a checked exception that callers must handle.
 */
package com.garsavex.helpers;

/**
 * Standard Base64 (RFC 4648 alphabet, with padding, no line breaks).
 */
public final class Base64 {
    private Base64() {
    }

    public static String encode(byte[] data) {
        return android.util.Base64.encodeToString(data, android.util.Base64.NO_WRAP);
    }

    public static byte[] decode(String data) throws Base64DecoderException {
        try {
            return android.util.Base64.decode(data, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new Base64DecoderException("Invalid Base64 input", e);
        }
    }
}
