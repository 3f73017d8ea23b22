/*
 * Finds the indexed point nearest a target within a radius by walking an implicit k-d tree stored
 * in IndexHeader. Split values sit in offsets in pre-order, levels cycle through x, y and z, and
 * each leaf is a record of three ints read from the file. The constructor runs the whole search,
 * so result is ready as soon as the object exists.
 */
package com.elnevia;

import java.io.IOException;
import java.nio.ByteBuffer;

final class NearestCellSearch {
    private IndexHeader index;
    /**
     * x, y and z-coord array of a GPS co-ordinate
     */
    private long[] target;
    /**
     * Square of the current search radius in grid units; it shrinks to each better point found, so
     * later branches are pruned harder.
     */
    private long bestDistanceSq;
    /**
     * Index of the nearest cell, or null if none lies within the search radius
     */
    Integer result;

    NearestCellSearch(IndexHeader indexHeader, GridPoint point, int range) {
        index = indexHeader;
        target = new long[]{point.x, point.y, point.z};
        result = null;
        // Converts meters to grid units: a range of 1,000,000 gives about 42,134,000. Squares stay
        // within long range because coordinate differences stay below about 5.4e8.
        long bestDistance = (long) ((((double) range) / 6371000.0d) * 268435455.875d);
        bestDistanceSq = bestDistance * bestDistance;
        search(0, 0, 0);
    }

    /**
     * range is the number of leaves under the node, start its first leaf number and shift the
     * position of its split value in offsets. The lower child is searched by recursion and the
     * upper child by updating the loop variables. With 8 leaves, the root splits at offsets[0],
     * its lower child at offsets[1] and its upper child at offsets[4], starting at leaf 4.
     */
    private void search(int depth, int start, int shift) {
        int depth2 = depth;
        int start2 = start;
        while (true) {
            int range = index.depth >> depth2;
            long x;
            long y;
            long z;
            long distanceSq;
            ByteBuffer byteBuffer = null;
            if (range == 1) {
                int offset = start2 * 3;
                int end = offset + 3;
                // Leaves whose record would run past limit hold no point and are skipped.
                if (end <= index.limit) {
                    try {
                        byte[] buffer = new byte[12];
                        // Example: leaf 5 occupies ints 15 to 17 after the header, so with 7 split
                        // values it starts at byte (15 + 10) * 4 = 100.
                        index.file.seek((long) ((offset + (index.offsets.length + 3)) * 4));
                        index.file.read(buffer);
                        byteBuffer = ByteBuffer.wrap(buffer);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    x = ((long) byteBuffer.getInt(0)) - target[0];
                    y = ((long) byteBuffer.getInt(4)) - target[1];
                    z = ((long) byteBuffer.getInt(8)) - target[2];
                    // Squared distances avoid square roots; ties keep the earlier leaf because the
                    // test is strict.
                    distanceSq = (x * x) + (y * y) + (z * z);
                    if (distanceSq < bestDistanceSq) {
                        result = start2;
                        bestDistanceSq = distanceSq;
                    }
                }
                return;
            } else {
                long split = index.offsets[shift];
                // Depth modulo 3 picks the axis, and the sign says which side of the plane the
                // target is on.
                long planeOffset = target[depth2 % 3] - split;
                long planeDistanceSq = planeOffset * planeOffset;
                // The lower side is searched when the target lies on it or the plane is within the
                // current best distance.
                if (planeOffset < 0 || planeDistanceSq <= bestDistanceSq) {
                    search(depth2 + 1, start2, shift + 1);
                }
                // The upper side follows the same rule; a target exactly on the plane has distance
                // 0 and visits both sides.
                if (planeOffset > 0 || planeDistanceSq <= bestDistanceSq) {
                    depth2++;
                    int half = range / 2;
                    start2 += half;
                    shift += half;
                } else {
                    return;
                }
            }
        }
    }
}
