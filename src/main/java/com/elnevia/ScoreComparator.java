/*
 * Orders Candidate objects by ascending score using Double.compare, which places NaN after every
 * number.
 */
package com.elnevia;

import java.util.Comparator;

final class ScoreComparator implements Comparator {
    private ScoreComparator(AddressEngine engine) {}

    ScoreComparator(AddressEngine engine, byte flag) {
        this(engine);
    }

    public int compare(Object o1, Object o2) {
        return Double.compare(((Candidate) o1).score, ((Candidate) o2).score);
    }

}
