/*
 * Immutable holder of the three match lists in word order, stored as passed without copying.
 */
package com.elnevia;

import java.util.List;

/**
 * The matches for each of the three typed words, each list in ascending cost.
 */
final class CandidateSource {
    final List<WordMatch> first;
    final List<WordMatch> second;
    final List<WordMatch> third;

    CandidateSource(List<WordMatch> first, List<WordMatch> second, List<WordMatch> third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
