/*
 * Immutable int range whose last value is inclusive.
 */
package com.elnevia;

/**
 * Stands in for the Kotlin runtime's IntProgression: first, last (inclusive) and step.
 */
public final class IntStepRange {
    private final int first;
    private final int last;
    private final int step;

    public IntStepRange(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    public boolean isEmpty() {
        // With a positive step the range is empty when first passes last. A zero or negative step
        // counts as descending and is empty when first is below last. Example: (3, 2, 1) is empty.
        return step > 0 ? first > last : first < last;
    }

    public int getFirst() {
        return first;
    }

    public int getLast() {
        return last;
    }

    public int getStep() {
        return step;
    }
}
