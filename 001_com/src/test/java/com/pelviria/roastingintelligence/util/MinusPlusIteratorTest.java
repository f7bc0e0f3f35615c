/*
 * Checks that the iterator for bound 3 yields offsets alternating around zero, negative before
 * positive, each magnitude from 1 to 3 once, and never zero.
 */
package com.pelviria.roastingintelligence.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class MinusPlusIteratorTest {

    @Test
    void yieldsNegativeFirstUpToBound() {
        List<Integer> offsets = new ArrayList<>();
        new MinusPlusIterator(3).forEachRemaining(offsets::add);
        assertEquals(List.of(-1, 1, -2, 2, -3, 3), offsets);
    }
}
