/*
 * Checks CollectionUtils' indexed folds with an accumulator that appends each element's index and
 * then the element to one StringBuilder. The resulting string therefore records both the visit
 * order and the index each call received.
 */
package com.garsavex.helpers;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.List;
import org.junit.Test;

public class CollectionUtilsTest {

    private static final IndexedAccumulator<String, StringBuilder> JOIN = new IndexedAccumulator<String, StringBuilder>() {
        @Override
        public StringBuilder apply(int index, String element, StringBuilder acc) {
            return acc.append(index).append(element);
        }
    };

    @Test
    public void indexedFoldsPassForwardPositionsInBothDirections() {
        List<String> xs = Arrays.asList("a", "b", "c");
        // The left fold over [a, b, c] yields 0a1b2c. Both right folds, over an Iterable and over
        // an array, visit from the end but still pass each element its original index, giving
        // 2c1b0a.
        assertEquals("0a1b2c", CollectionUtils.foldIndexed(xs, new StringBuilder(), JOIN).toString());
        assertEquals("2c1b0a", CollectionUtils.foldRightIndexed((Iterable<String>) xs, new StringBuilder(), JOIN).toString());
        assertEquals("2c1b0a", CollectionUtils.foldRightIndexed(new String[] {"a", "b", "c"}, new StringBuilder(), JOIN).toString());
    }
}
