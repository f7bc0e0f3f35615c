/*
 * Wraps another curve model and gives its values in a fixed unit, converting each one when read.
 * Names and the root model come from the wrapped model through the decorator base.
 */
package org.pelviria.roastingintelligence.model.impl;

import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

import com.pelviria.util.model.Unit;

/**
 * Shows another model's values converted into a given unit.
 */
public class ConverterCurveModel extends DecoratorCurveModel {

    private final Unit _unit;

    public ConverterCurveModel(final CurveModel model, final Unit unit) {
        super(model);
        _unit = unit;
    }

    @Override
    public Unit getUnit() {
        return _unit;
    }

    @Override
    public SortedMap<Long, Double> getValues() {
        final SortedMap<Long, Double> values = new TreeMap<>();
        // A new map is built and every value converted on each call, so callers get a snapshot and
        // not a live view.
        _model.getValues().forEach((time, value) -> values.put(time, convert(value)));
        return values;
    }

    @Override
    public Double getValue(final long time) {
        final Double value = _model.getValue(time);
        // A time without a value stays null instead of being converted.
        return value != null ? convert(value) : null;
    }

    private double convert(final double value) {
        final Unit from = _model.getUnit();
        // When the source has no unit or already uses the target unit, values pass through
        // unchanged.
        return from == null || from == _unit ? value : from.convert(value, _unit);
    }
}
