/*
 * Mutable result record. wordIndices and cost are fixed at creation, and the array is kept as
 * passed. The public fields below are filled in place by the engine, and rank is only set on
 * candidates that make the final list.
 */
package com.elnevia;

import com.elnevia.common.LatLng;

/**
 * One autosuggest result. CandidateSearch creates it from three word indices and their match cost;
 * the engine then fills in the words, the square's centre, the distance and the score.
 */
public final class Candidate {
    public final int[] wordIndices;
    public final int cost;
    public String[] words;
    public LatLng latLng;
    /**
     * Rank in the returned list, from 1.
     */
    public int rank;
    /**
     * Metres from the focus point, or null without a focus.
     */
    public Double meters;
    /**
     * Lower is better.
     */
    public double score;

    public Candidate(int[] wordIndices, int cost) {
        this.wordIndices = wordIndices;
        this.cost = cost;
    }
}
