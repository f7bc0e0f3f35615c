package org.pelviria.roastingintelligence.model.impl;

import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * The part of another model from a moving start time on; empty while the start time is null.
 */
public class TailCurveModel extends DecoratorCurveModel {

    private final Supplier<Long> _startTime;

    public TailCurveModel(final CurveModel model, final Supplier<Long> startTime) {
        super(model);
        _startTime = startTime;
    }

    @Override
    public SortedMap<Long, Double> getValues() {
        final Long start = _startTime.get();
        if (start == null) {
            return new TreeMap<>();
        }
        return new TreeMap<>(_model.getValues().tailMap(start));
    }
}
