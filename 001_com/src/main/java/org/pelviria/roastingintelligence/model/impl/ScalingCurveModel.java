package org.pelviria.roastingintelligence.model.impl;

import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

import com.pelviria.util.model.Unit;

/**
 * Scales a rate of rise per second to the configured interval (e.g. per 60 s).
 */
public class ScalingCurveModel extends CurveModel {

    private final CurveModel _model;
    private final int _interval;

    public ScalingCurveModel(final CurveModel model, final int interval) {
        _model = model;
        _interval = interval;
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
        final SortedMap<Long, Double> values = new TreeMap<>();
        _model.getValues().forEach((time, value) -> values.put(time, value * _interval));
        return values;
    }

    @Override
    public CurveModel getRootModel() {
        return _model.getRootModel();
    }
}
