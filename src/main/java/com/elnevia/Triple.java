/*
 * Immutable, non-final holder of three ints. It has no equals, so compare the fields, as
 * AddressEngine.centreOf does.
 */
package com.elnevia;

/**
 * Three word indices of an address.
 */
public class Triple {
    public final int first;
    public final int second;
    public final int third;

    public Triple(int first, int second, int third) {
        this.first = first;
        this.second = second;
        this.third = third;
    }
}
