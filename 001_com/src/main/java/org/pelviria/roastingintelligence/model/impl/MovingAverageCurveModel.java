package org.pelviria.roastingintelligence.model.impl;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

import com.pelviria.util.model.Unit;

/**
 * The moving average of another model over its last n points.
 */
public class MovingAverageCurveModel extends CurveModel {

    private final CurveModel _model;
    private final int _n;

    public MovingAverageCurveModel(final CurveModel model, final int n) {
        _model = model;
        _n = n;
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
        final Deque<Double> window = new ArrayDeque<>();
        double sum = 0.0;
        for (Map.Entry<Long, Double> entry : _model.getValues().entrySet()) {
            window.addLast(entry.getValue());
            sum += entry.getValue();
            if (window.size() > _n) {
                sum -= window.removeFirst();
            }
            values.put(entry.getKey(), sum / window.size());
        }
        return values;
    }

    @Override
    public CurveModel getRootModel() {
        return _model.getRootModel();
    }
}
