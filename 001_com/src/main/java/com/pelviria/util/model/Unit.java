package com.pelviria.util.model;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Physical units. Units of one dimension share a base unit (the first constant of the group) and
 * convert through it: {@code base = (value - offset) * numerator / denominator}. Roast-value
 * scales are their own dimension and convert to nothing but themselves. {@code toString()} is
 * the English symbol or label that users see; it is the translation key.
 */
public enum Unit {
    // temperatures
    CELSIUS("\u00b0C"),
    FAHRENHEIT(CELSIUS, "\u00b0F", "5", "9", "32"),

    // pressures
    PASCAL("Pa"),
    HECTOPASCAL(PASCAL, "hPa", "100", "1", "0"),
    KILOPASCAL(PASCAL, "kPa", "1000", "1", "0"),
    MILLIBAR(PASCAL, "mbar", "100", "1", "0"),
    BAR(PASCAL, "bar", "100000", "1", "0"),
    PSI(PASCAL, "psi", "6894.757293168", "1", "0"),
    INCH_WATER_COLUMN(PASCAL, "inH\u2082O", "249.08891", "1", "0"),

    // weights
    KG("kg"),
    G(KG, "g", "1", "1000", "0"),
    LB(KG, "lb", "0.45359237", "1", "0"),
    OZ(KG, "oz", "0.028349523125", "1", "0"),

    // lengths (label sizes)
    MM("mm"),
    CM(MM, "cm", "10", "1", "0"),
    IN(MM, "in", "25.4", "1", "0"),

    PERCENT("%"),

    // roast values (colour scales)
    AGTRON_GOURMET("Agtron Gourmet"),
    AGTRON_COMMERCIAL("Agtron Commercial"),
    COLORTRACK("Colortrack Real-time Laser");

    private final Unit baseUnit;
    private final String symbol;
    private final BigDecimal numerator;
    private final BigDecimal denominator;
    private final BigDecimal offset;

    Unit(String symbol) {
        this(null, symbol, "1", "1", "0");
    }

    Unit(Unit baseUnit, String symbol, String numerator, String denominator, String offset) {
        this.baseUnit = baseUnit;
        this.symbol = symbol;
        this.numerator = new BigDecimal(numerator);
        this.denominator = new BigDecimal(denominator);
        this.offset = new BigDecimal(offset);
    }

    /**
     * The unit all units of this dimension convert through (CELSIUS, PASCAL, KG, MM, or the unit
     * itself).
     */
    public Unit getBaseUnit() {
        return baseUnit != null ? baseUnit : this;
    }

    /**
     * Converts a value given in {@code fromUnit} into this unit. A relative value (a difference,
     * e.g. a temperature drop or a rate of rise) ignores the zero offsets.
     *
     * @param mathContext precision of the division; null means {@link MathContext#DECIMAL64}
     * @throws IllegalArgumentException if the units measure different dimensions
     */
    public BigDecimal from(BigDecimal value, Unit fromUnit, MathContext mathContext, boolean relative) {
        if (fromUnit == this) {
            return value;
        }
        if (fromUnit.getBaseUnit() != getBaseUnit()) {
            throw new IllegalArgumentException("Cannot convert " + fromUnit.name() + " to " + name());
        }
        MathContext mc = mathContext != null ? mathContext : MathContext.DECIMAL64;
        BigDecimal shifted = relative ? value : value.subtract(fromUnit.offset);
        BigDecimal result = shifted.multiply(fromUnit.numerator).multiply(denominator)
                .divide(fromUnit.denominator.multiply(numerator), mc);
        return relative ? result : result.add(offset);
    }

    /**
     * Converts a difference given in {@code fromUnit} into this unit.
     */
    public BigDecimal fromRelative(BigDecimal value, Unit fromUnit) {
        return from(value, fromUnit, null, true);
    }

    /**
     * Converts a value of this unit into {@code to}; a null target leaves the value as it is.
     */
    public double convert(double value, Unit to) {
        return convert(value, to, false);
    }

    /**
     * Converts a value (or, if relative, a difference) of this unit into {@code to}; a null
     * target leaves the value as it is.
     */
    public double convert(double value, Unit to, boolean relative) {
        if (to == null || to == this) {
            return value;
        }
        if (to.getBaseUnit() != getBaseUnit()) {
            throw new IllegalArgumentException("Cannot convert " + name() + " to " + to.name());
        }
        double shifted = relative ? value : value - offset.doubleValue();
        double result = shifted * numerator.doubleValue() * to.denominator.doubleValue()
                / (denominator.doubleValue() * to.numerator.doubleValue());
        return relative ? result : result + to.offset.doubleValue();
    }

    @Override
    public String toString() {
        return symbol;
    }
}
