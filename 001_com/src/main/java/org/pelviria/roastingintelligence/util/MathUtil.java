package org.pelviria.roastingintelligence.util;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Rounding utilities.
 */
public final class MathUtil {

    private MathUtil() {
    }

    /**
     * Rounds to the given number of decimal places, ties to the even neighbour (2.5 -> 2, 3.5 -> 4).
     */
    public static double roundHalfToEven(double value, int scale) {
        return BigDecimal.valueOf(value).setScale(scale, RoundingMode.HALF_EVEN).doubleValue();
    }

    /**
     * @return the greatest multiple of step that is less than or equal to value
     */
    public static long floorLong(long value, long step) {
        return Math.floorDiv(value, step) * step;
    }
}
