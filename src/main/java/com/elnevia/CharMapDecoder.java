/*
 * Reads a 65536-entry character table from a stream and uses it to replace every character of a
 * word by the table entry at that character's code. decodeChars hands a copy of the word's
 * characters to a CharMapper, which rewrites each position in place through getTable, and the
 * result is built from the rewritten array.
 */
package com.elnevia;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decoder that reconstructs the re-coded strings.
 */
public final class CharMapDecoder {
    private final DataInputStream input;
    private final char[] table;
    private int index;

    /**
     * Reads exactly 131072 bytes, one big-endian 16-bit value per char code; a shorter stream ends
     * in an EOFException.
     */
    public CharMapDecoder(InputStream inputStream) throws IOException {
        input = new DataInputStream(inputStream);
        table = new char[65536];
        for (index = 0; index < 65536; index++) {
            table[index] = (char) input.readShort();
        }
    }

    public final String decodeChars(String word) {
        char[] chars = word.toCharArray();
        IntStepRange range = RangeUtil.until(0, chars.length);

        IndexFunction<Object, UnitValue> mapper = new CharMapper(this, chars);
        // Skips the loop for an empty word; otherwise visits each position from the range's first
        // to its last index.
        if (!range.isEmpty()) {
            for (int i = range.getFirst(); ; i += range.getStep()) {
                mapper.decodeAt(i);
                if (i == range.getLast()) {
                    break;
                }
            }
        }
        return new String(chars);
    }

    /**
     * Returns the table itself, so CharMapper reads the live array.
     */
    public final char[] getTable(){
        return this.table;
    }
}
