/*
 * Holds one block's cells as three parallel arrays, with entry i of each describing the same cell;
 * AddressDataLoader.buildIndex reads them.
 */
package com.elnevia;

final class BlockData {
    public short[] rows;
    public short[] columns;
    public short[] weights;

    public BlockData(short mostNWBlockCellCount, short[] rows, short[] columns, short[] weights) {
        this.rows = rows;
        this.columns = columns;
        this.weights = weights;
    }

}
