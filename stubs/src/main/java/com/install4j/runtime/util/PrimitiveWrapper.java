package com.install4j.runtime.util;

/**
 * Stand-in for the install4j helper that boxes a script's primitive result.
 */
public final class PrimitiveWrapper {
    private PrimitiveWrapper() {
    }

    public static Object wrap(boolean value) {
        return Boolean.valueOf(value);
    }
}
