/*
 * Immutable pair. Costs are 10 per typo plus 1 per untyped letter, as AddressEngine.matches
 * assigns them.
 */
package com.elnevia;

/**
 * A word-list index that matches a typed word, with the cost of the match (0 = exact).
 */
final class WordMatch {
    final int wordIndex;
    final int cost;

    WordMatch(int wordIndex, int cost) {
        this.wordIndex = wordIndex;
        this.cost = cost;
    }
}
