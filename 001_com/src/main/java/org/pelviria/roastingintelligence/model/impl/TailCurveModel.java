package org.pelviria.roastingintelligence.model.impl;

import java.util.SortedMap;
import java.util.TreeMap;
import java.util.function.Supplier;

import org.pelviria.roastingintelligence.model.CurveModel;

import com.pelviria.util.model.Unit;

/**
 * The part of another model from a moving start time on; empty while the start time is null.
 */
public class TailCurveModel extends CurveModel {

    private final CurveModel _model;
    private final Supplier<Long> _startTime;

    public TailCurveModel(final CurveModel model, final Supplier<Long> startTime) {
        _model = model;
        _startTime = startTime;
        _model.addListener(source -> fireCurveChanged());
    }

    @Override
    public String getName() {
        return _model.getName();
    }

    @Override
    public Unit getUnit() {
        return _model.getUnit();
    }

    @Override
    public SortedMap<Long, Double> getValues() {
        final Long start = _startTime.get();
        if (start == null) {
            return new TreeMap<>();
        }
        return new TreeMap<>(_model.getValues().tailMap(start));
    }

    @Override
    public CurveModel getRootModel() {
        return _model.getRootModel();
    }
}
