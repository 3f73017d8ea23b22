/*
 * Holds the AES key and IV arrays that ThreeWordAddress.createCipher reads.
 */
package com.elnevia;

public final class CipherKeys {

    private static byte[] padKey = new byte[23];
    static final byte[] aesKey = new byte[16];
    static final byte[] aesIv = new byte[16];
}
