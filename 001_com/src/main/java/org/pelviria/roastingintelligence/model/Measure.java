package org.pelviria.roastingintelligence.model;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.pelviria.util.model.Unit;

/**
 * An amount with a unit. Immutable; conversions return new instances.
 */
public class Measure {
    private final double _amount;
    private final Unit _unit;

    @JsonCreator
    public Measure(@JsonProperty("amount") final double amount, @JsonProperty("unit") final Unit unit) {
        _amount = amount;
        _unit = unit;
    }

    public double getAmount() {
        return _amount;
    }

    public Unit getUnit() {
        return _unit;
    }

    /**
     * The same amount in another unit; a null unit (no preference) keeps this measure.
     */
    public Measure toUnit(final Unit unit) {
        if (unit == null || unit == _unit) {
            return this;
        }
        return new Measure(_unit.convert(_amount, unit), unit);
    }

    /**
     * This amount minus the other one, converted to this measure's unit first.
     */
    public Measure subtract(final Measure other) {
        return new Measure(_amount - other.toUnit(_unit).getAmount(), _unit);
    }
}
