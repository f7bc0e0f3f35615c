package org.pelviria.roastingintelligence.util;

/**
 * How a Modbus value is stored in registers: 16-bit values take one register, 32-bit values two,
 * whose word order the reader gives. Integers are signed; decimals are integers with an implied
 * number of fraction digits; floating-point values are IEEE 754 single precision.
 */
public enum Storage {
    INTEGER(1, 0),
    DECIMAL_1(1, 1),
    DECIMAL_2(1, 2),
    INTEGER_32(2, 0),
    DECIMAL_1_32(2, 1),
    DECIMAL_2_32(2, 2),
    DECIMAL_3_32(2, 3),
    FLOAT_32(2, -1);

    private final int _registerCount;
    private final int _digits;

    Storage(final int registerCount, final int digits) {
        _registerCount = registerCount;
        _digits = digits;
    }

    public int getRegisterCount() {
        return _registerCount;
    }

    /**
     * Joins the registers (16-bit words) into the raw value. With big-endian word order the first
     * register holds the high word.
     */
    public int extract(final int[] registers, final boolean bigEndian) {
        if (_registerCount == 1) {
            return registers[0] & 0xffff;
        }
        int high = bigEndian ? registers[0] : registers[1];
        int low = bigEndian ? registers[1] : registers[0];
        return (high & 0xffff) << 16 | (low & 0xffff);
    }

    /**
     * The value a raw register value stands for.
     */
    public double decode(final int raw) {
        if (this == FLOAT_32) {
            return Float.intBitsToFloat(raw);
        }
        int value = _registerCount == 1 ? (short) raw : raw;
        return _digits == 0 ? value : value / Math.pow(10, _digits);
    }
}
