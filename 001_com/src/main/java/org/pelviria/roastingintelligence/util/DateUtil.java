package org.pelviria.roastingintelligence.util;

import java.util.Date;

/**
 * Date utilities.
 */
public final class DateUtil {

    private DateUtil() {
    }

    /**
     * @param digits the number of decimal digits of the ms value to clear, e.g. 3 for whole seconds
     * @return the current time ({@link NanoTime}) truncated to 10^digits ms
     */
    public static Date newDateTruncated(long digits) {
        long step = 1;
        for (long i = 0; i < digits; i++) {
            step *= 10;
        }
        return new Date(MathUtil.floorLong(NanoTime.currentTimeMillis(), step));
    }
}
