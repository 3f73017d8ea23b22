/*
 * Immutable value holder. Nothing here checks that the column, row or position are in range or
 * consistent with each other.
 */
package com.elnevia;

/**
 * A 1/24-degree grid cell (longitude index, latitude band) and the linear position where it
 * starts.
 */
public final class CellLocation {
    private final int column;
    private final int row;
    private final long position;

    public CellLocation(int column, int row, long position) {
        this.column = column;
        this.row = row;
        this.position = position;
    }

    public long position() {
        return position;
    }

    public int column() {
        return column;
    }

    public int row() {
        return row;
    }
}
