package com.pelviria.roastingintelligence.util;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Yields the offsets around 0, the negative one first: -1, +1, -2, +2, ... up to -bound, +bound.
 */
public class MinusPlusIterator implements Iterator<Integer> {

    private final int bound;
    private int next = -1;

    /**
     * @param bound the largest absolute offset
     */
    public MinusPlusIterator(int bound) {
        this.bound = bound;
    }

    @Override
    public boolean hasNext() {
        return Math.abs(next) <= bound;
    }

    @Override
    public Integer next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        final int value = next;
        next = next < 0 ? -next : -(next + 1);
        return value;
    }
}
