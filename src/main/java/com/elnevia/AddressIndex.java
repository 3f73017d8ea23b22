/*
 * Holds the packed tables built by AddressDataLoader and converts between band coordinates and a
 * linear position within one language's block order. positionOf finds the nearest sorted key for a
 * band pair, takes that cell's stored position, adds the spans of all blocks ordered before it,
 * and steps along to the requested band. resolvePosition inverts that arithmetic by subtracting
 * block spans in the same order. All three setters, and putBlocks for the language, must be called
 * before either lookup.
 */
package com.elnevia;

import java.util.HashMap;
import java.util.Map;

public final class AddressIndex {
    private long[] weights;
    private long[][] cellIndex;
    private long[] sortedKeys;

    /**
     * Per-language block order, filled by putBlocks and read once by each LanguageIndex.
     */
    Map<String,short[]> blocksByLanguage;

    public AddressIndex() {
        this.blocksByLanguage = new HashMap<>();
    }

    private static long latitudeWeight(int rowIndex) {
        final double rowOffset = rowIndex + 0.5;
        final double latitude = rowOffset / 24 - 90;

        return (long) Math.max(1, Math.floor(Math.cos(latitude / 180 * Math.PI) * 1546));

    }

    public final long positionOf(short[] blocks, int columnIndex, int rowIndex) {
        // rowIndex goes into bits 42 and up, the field buildIndex fills from BlockData.columns.
        // columnIndex goes into bits 28-41, the field filled from BlockData.rows.
        final long key = (((long) rowIndex) << 42) + (((long) columnIndex) << 28) + (700 << 18);


        int keyIndex = DataUtils.binarySearch(sortedKeys, key);
        long keyResult = sortedKeys[keyIndex];

        // Decodes the fields buildIndex packed: bits 28-41 hold BlockData.rows, bits 18-27 the
        // block offset, and bits 0-17 the cell's index in its block. refRowIndex therefore selects
        // the block in cellIndex.
        final int refColumnIndex = (int) ((keyResult & 0x3FFF0000000L) >> 28);
        final int refRowIndex = (int) ((keyResult & 0xFFC0000L) >> 18);
        final int refCellIndex = (int) (keyResult & 0x3FFFFL);

        long position = CellEntry.decode(cellIndex[refRowIndex][refCellIndex]).position();

        // Adds the full span, weight × 1546, of each block that comes before the found block in
        // this language's order.
        for (short block : blocks) {
            if (refRowIndex == block) {
                break;
            }

            position += weights[block] * 1546;
        }



        // Steps from the found cell's band to the requested one, adding one band width (latitude
        // weight × 1546) per step.
        position += ((long) (columnIndex - refColumnIndex)) * latitudeWeight(rowIndex) * 1546;

        return position;
    }


    public final IndexLookup forLanguage(String language) {
        return new LanguageIndex(this, language);
    }

    public final CellLocation resolvePosition(short[] blocks, long position) {
        // Positions above this limit resolve to null.
        if (position > 56764364751359L) {
            return null;
        }

        short blockIndex = 0;

        long remainingPosition = position;
        // Subtracts whole block spans until one is larger than what remains, and that block holds
        // the position. If every span fits, the last block in the order is used.
        for (int i = 0; i < blocks.length; i++) {
            blockIndex = blocks[i];
            long blockWeight = weights[blockIndex] * 1546;

            if (blockWeight > remainingPosition) {
                break;
            }

            remainingPosition -= blockWeight;
        }

        long blockPosition = position - remainingPosition;

        // Puts the weight units in the top field, matching blockWeight << 27 in buildIndex. The
        // lower fields hold 8639 in the row field and 4319 in the column field, so the key lands
        // at or after the entries that share its weight units.
        long lookupKey = 4319 + (remainingPosition / 1546 << 27) + (8639 << 13);

        int lookupIndex = DataUtils.binarySearch(cellIndex[blockIndex], lookupKey);
        CellEntry item = CellEntry.decode(cellIndex[blockIndex][lookupIndex]);
        remainingPosition -= item.position();

        final long currentLatitudeWeight = latitudeWeight(item.row()) * 1546;
        // Counts whole band steps inside the cell; with weight 1545, for example, each step spans
        // 1545 × 1546 = 2388570 positions.
        final int rowOffset = (int) (remainingPosition / currentLatitudeWeight);
        // Snaps back to the start of that band, so the returned position is where the band begins
        // and the caller's remainder is the offset inside it.
        remainingPosition = item.position() + (((long) rowOffset) * currentLatitudeWeight);

        return new CellLocation(
            item.column() + rowOffset,
            item.row(),
                blockPosition + remainingPosition
        );
    }

    public final void putBlocks(String language, short[] blockOffsets) {
        this.blocksByLanguage.put(language, blockOffsets);
    }

    public final void setWeights(long[] weights) {
        this.weights = weights;
    }

    public final void setCellIndex(long[][] cellIndex) {
        this.cellIndex = cellIndex;
    }

    public final void setSortedKeys(long[] sortedKeys) {
        this.sortedKeys = sortedKeys;
    }

}
