package org.pelviria.roastingintelligence.model.impl;

import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Scales a rate of rise per second to the configured interval (e.g. per 60 s).
 */
public class ScalingCurveModel extends DecoratorCurveModel {

    private final int _interval;

    public ScalingCurveModel(final CurveModel model, final int interval) {
        super(model);
        _interval = interval;
    }

    @Override
    public SortedMap<Long, Double> getValues() {
        final SortedMap<Long, Double> values = new TreeMap<>();
        _model.getValues().forEach((time, value) -> values.put(time, value * _interval));
        return values;
    }
}
