package com.elnevia;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Header layout: depth, then the offset count, then a limit, then that many ints. The cell records
 * follow, 3 ints (12 bytes) each.
 */
public final class IndexHeader {
    final RandomAccessFile file;
    final int[] offsets;
    final int depth;
    final int limit;

    public IndexHeader(RandomAccessFile inputStream) throws IOException {
        file = inputStream;
        depth = inputStream.readInt();
        ByteBuffer buffer = ByteBuffer.allocate(4);
        byte[] bytes4 = new byte[4];
        inputStream.read(bytes4);
        offsets = new int[ByteBuffer.wrap(bytes4).getInt()];
        ((Buffer) buffer).clear();
        byte[] bytes = new byte[4];
        inputStream.read(bytes);
        limit = ByteBuffer.wrap(bytes).getInt();
        ((Buffer) buffer).clear();
        byte[] bytes2 = new byte[(offsets.length * 4)];
        inputStream.read(bytes2);
        ByteBuffer byteBuffer = ByteBuffer.wrap(bytes2);
        for (int i = 0; i < offsets.length; i++) {
            offsets[i] = byteBuffer.getInt((i << 2));
        }
    }
}
