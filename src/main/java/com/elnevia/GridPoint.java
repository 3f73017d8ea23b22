/*
 * Immutable integer x, y, z triple with no equality of its own.
 */
package com.elnevia;

/**
 * A point in the reverse-geocoding k-d tree's space: a sphere of radius about 2^28 around the
 * earth's centre.
 */
final class GridPoint {
    final int x;
    final int y;
    final int z;

    GridPoint(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
