/*
 * Holds a list of byte strings packed into one array, read as a count, the data length, count + 1
 * offsets and the data bytes. Entry i is the byte range from offsets[i] up to offsets[i + 1]:
 * offsets [0, 3, 5] over data "catox" give "cat" and "ox".
 */
package com.elnevia;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Arrays;

public final class StringTable {

    private int count;

    final int[] offsets;

    private  byte[] data;

    public StringTable(DataInputStream dataInputStream) throws IOException {
        this.count = dataInputStream.readInt();
        int bytesLength = dataInputStream.readInt();
        this.offsets = new int[this.count + 1];
        for (int i = 0; i < this.count + 1; i++) {
            this.offsets[i] = dataInputStream.readInt();
        }
        this.data = new byte[bytesLength];
        // readFully throws EOFException if the stream ends early.
        dataInputStream.readFully(this.data, 0, bytesLength);
    }

    public final int size() {
        return this.offsets.length - 1;
    }

    public final byte[] getEntry(int index) {
        // Returns a copy, so callers cannot change the table; an index outside 0 to size() - 1
        // throws.
        return Arrays.copyOfRange(this.data, this.offsets[index], this.offsets[index + 1]);
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        StringTable stringTable = (StringTable) obj;
        // equals and hashCode use count, offsets and data together.
        if (this.count != stringTable.count) {
            return false;
        }
        if (!Arrays.equals(this.offsets, stringTable.offsets)) {
            return false;
        }
        return Arrays.equals(this.data, stringTable.data);
    }

    @Override
    public final int hashCode() {
        return (((this.count * 31) + Arrays.hashCode(this.offsets)) * 31) + Arrays.hashCode(this.data);
    }
}
