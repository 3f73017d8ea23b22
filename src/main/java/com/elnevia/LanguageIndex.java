/*
 * Binds an AddressIndex to one language's block order and forwards both lookups with that order.
 * The order is fetched once in the constructor, so putBlocks for that language must come first, or
 * blocks is null.
 */
package com.elnevia;

final class LanguageIndex implements IndexLookup {
    private AddressIndex index;
    private String language;

    private short[] blocks;

    LanguageIndex(AddressIndex index, String language) {
        this.index = index;
        this.language = language;

        blocks = index.blocksByLanguage.get(language);
    }

    @Override
    public final long positionOf(int columnIndex, int rowIndex) {
        return index.positionOf(blocks, columnIndex, rowIndex);
    }

    @Override
    public final CellLocation resolvePosition(long position) {
        return index.resolvePosition(blocks, position);
    }
}
