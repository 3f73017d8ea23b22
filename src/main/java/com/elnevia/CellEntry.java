/*
 * Decodes one packed long into an immutable entry; decode is the only way to build one.
 */
package com.elnevia;

/**
 * One packed entry of AddressIndex's per-block cell index, as AddressDataLoader.buildIndex packs
 * it: the block's running weight before the entry (bits 27 and up), the first longitude index of
 * the entry's run (bits 13-26) and its latitude band (bits 0-12).
 */
final class CellEntry {
    private final long position;
    private final int column;
    private final int row;

    private CellEntry(long position, int column, int row) {
        this.position = position;
        this.column = column;
        this.row = row;
    }

    static CellEntry decode(long packed) {
        // The low bits are masked to 14 and 13 bits and the rest is shifted down. Example: (2 <<
        // 27) | (100 << 13) | 5 gives position 3092, column 100, row 5.
        return new CellEntry((packed >>> 27) * 1546, (int) ((packed >>> 13) & 0x3FFF), (int) (packed & 0x1FFF));
    }

    /**
     * Start of the entry within its block, in positions (weight times 1546).
     */
    long position() {
        return position;
    }

    /**
     * Longitude index (0..8639) of the first cell of the run.
     */
    int column() {
        return column;
    }

    /**
     * Latitude band (0..4319).
     */
    int row() {
        return row;
    }
}
