/*
 * Converts a band pair to a linear position and back, using one fixed block order.
 */
package com.elnevia;

public interface IndexLookup {
    long positionOf(int columnIndex, int rowIndex);

    CellLocation resolvePosition(long position);

}
