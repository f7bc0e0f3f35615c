package org.pelviria.roastingintelligence.util;

/**
 * A monotonic wall clock: the wall time of the last {@link #sync()} advanced by the elapsed
 * {@link System#nanoTime()}, so it never jumps when the system clock is adjusted in between.
 */
public final class NanoTime {

    private static volatile long[] _base = { System.currentTimeMillis(), System.nanoTime() };

    private NanoTime() {
    }

    /**
     * @return the current time in epoch ms
     */
    public static long currentTimeMillis() {
        final long[] base = _base;
        return base[0] + (System.nanoTime() - base[1]) / 1000000L;
    }

    /**
     * Takes the system clock as the new base.
     */
    public static void sync() {
        _base = new long[] { System.currentTimeMillis(), System.nanoTime() };
    }
}
