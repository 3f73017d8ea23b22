/*
 * Reads the header of the spatial index file and keeps the file open for NearestCellSearch, which
 * seeks into it for point records. The header is big-endian: the leaf count, the number of split
 * values, the size of the point data in ints, then the split values. Point records begin right
 * after it, at byte (offsets.length + 3) * 4.
 */
package com.elnevia;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

public final class IndexHeader {
    final RandomAccessFile file;
    final int[] offsets;
    /**
     * Number of leaves under the root; NearestCellSearch halves it per tree level.
     */
    final int depth;
    /**
     * Upper bound, in ints, for point records; leaves whose three ints would pass it are skipped.
     */
    final int limit;

    public IndexHeader(RandomAccessFile inputStream) throws IOException {
        file = inputStream;
        depth = inputStream.readInt();
        byte[] countBytes = new byte[4];
        inputStream.read(countBytes);
        // ByteBuffer reads big-endian by default, matching readInt.
        offsets = new int[ByteBuffer.wrap(countBytes).getInt()];
        byte[] limitBytes = new byte[4];
        inputStream.read(limitBytes);
        limit = ByteBuffer.wrap(limitBytes).getInt();
        byte[] offsetBytes = new byte[(offsets.length * 4)];
        inputStream.read(offsetBytes);
        ByteBuffer offsetBuffer = ByteBuffer.wrap(offsetBytes);
        for (int i = 0; i < offsets.length; i++) {
            // Absolute read at i * 4 bytes, the i-th int.
            offsets[i] = offsetBuffer.getInt((i << 2));
        }
    }
}
