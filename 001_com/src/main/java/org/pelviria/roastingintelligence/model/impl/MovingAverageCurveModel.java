/*
 * Recomputes on each call a running mean of the wrapped model's values in key order. It keeps the
 * last n values in a window together with their sum, and each result keeps its source time.
 */
package org.pelviria.roastingintelligence.model.impl;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * The moving average of another model over its last n points.
 */
public class MovingAverageCurveModel extends DecoratorCurveModel {

    private final int _n;

    public MovingAverageCurveModel(final CurveModel model, final int n) {
        super(model);
        _n = n;
    }

    @Override
    public SortedMap<Long, Double> getValues() {
        final SortedMap<Long, Double> values = new TreeMap<>();
        final Deque<Double> window = new ArrayDeque<>();
        double sum = 0.0;
        for (Map.Entry<Long, Double> entry : _model.getValues().entrySet()) {
            window.addLast(entry.getValue());
            sum += entry.getValue();
            // Once the window holds n+1 values the oldest leaves, so the first points average
            // fewer values: with n=3 and values 3, 6, 9, 12 the results are 3, 4.5, 6, 9.
            if (window.size() > _n) {
                sum -= window.removeFirst();
            }
            values.put(entry.getKey(), sum / window.size());
        }
        return values;
    }
}
