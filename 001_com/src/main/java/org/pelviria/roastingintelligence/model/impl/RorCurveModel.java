/*
 * Derives a rate-of-rise curve: for each source point it fits a least-squares line through the
 * points whose times lie within the window ending at that point, and stores the line's slope per
 * second. The window is fixed at construction from the smoothing level. The wrapped model still
 * supplies unit, root model and change events, and RoR is appended to its name.
 */
package org.pelviria.roastingintelligence.model.impl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.Smoothing;

/**
 * The rate of rise (per second) of another model: at each point the least-squares slope of the
 * values over a window before it. The smoothing level chooses the window.
 */
public class RorCurveModel extends DecoratorCurveModel {

    private final long _window;

    public RorCurveModel(final CurveModel model, final Smoothing smoothing) {
        super(model);
        _window = getWindow(smoothing);
    }

    /**
     * LOW gives 10 s and HIGH 30 s; null and every other level give 20 s.
     */
    private static long getWindow(final Smoothing smoothing) {
        if (smoothing == null) {
            return 20000L;
        }
        switch (smoothing) {
        case LOW:
            return 10000L;
        case HIGH:
            return 30000L;
        default:
            return 20000L;
        }
    }

    @Override
    public String getName() {
        return _model.getName() + "RoR";
    }

    @Override
    public SortedMap<Long, Double> getValues() {
        final List<Map.Entry<Long, Double>> points = new ArrayList<>(_model.getValues().entrySet());
        final SortedMap<Long, Double> values = new TreeMap<>();
        int first = 0;
        for (int i = 0; i < points.size(); i++) {
            final long time = points.get(i).getKey();
            // first only moves forward as time grows, so the window slides in a single pass; a
            // point exactly one window earlier stays inside.
            while (points.get(first).getKey() < time - _window) {
                first++;
            }
            // One point alone has no slope, so the first source point never gets an output value.
            if (i - first < 1) {
                continue;
            }
            double meanT = 0.0;
            double meanV = 0.0;
            for (int j = first; j <= i; j++) {
                meanT += points.get(j).getKey();
                meanV += points.get(j).getValue();
            }
            final int count = i - first + 1;
            meanT /= count;
            meanV /= count;
            double covariance = 0.0;
            double variance = 0.0;
            for (int j = first; j <= i; j++) {
                final double dt = points.get(j).getKey() - meanT;
                covariance += dt * (points.get(j).getValue() - meanV);
                variance += dt * dt;
            }
            // slope per ms -> per second
            values.put(time, covariance / variance * 1000.0);
        }
        return values;
    }
}
