/*
 * Builds a fresh sorted copy of the wrapped model's points on each call. Between each pair of
 * neighbouring points it adds a point every second on the straight line joining them.
 */
package org.pelviria.roastingintelligence.model.impl;

import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * Fills the gaps of another model by linear interpolation, one value per second.
 */
public class LinearInterpolationCurveModel extends DecoratorCurveModel {

    /**
     * Keys are milliseconds, so 1000 gives one added point per second.
     */
    private static final long STEP = 1000L;

    public LinearInterpolationCurveModel(final CurveModel model) {
        super(model);
    }

    @Override
    public SortedMap<Long, Double> getValues() {
        final SortedMap<Long, Double> values = new TreeMap<>();
        Map.Entry<Long, Double> previous = null;
        for (Map.Entry<Long, Double> entry : _model.getValues().entrySet()) {
            if (previous != null) {
                final long t0 = previous.getKey();
                final long t1 = entry.getKey();
                final double v0 = previous.getValue();
                // With points 0→100 and 2500→110 the slope is 0.004 per ms, so 1000→104 and
                // 2000→108 are added; added times count from t0, not from whole seconds, and never
                // reach t1.
                final double slope = (entry.getValue() - v0) / (t1 - t0);
                for (long t = t0 + STEP; t < t1; t += STEP) {
                    values.put(t, v0 + slope * (t - t0));
                }
            }
            values.put(entry.getKey(), entry.getValue());
            previous = entry;
        }
        return values;
    }
}
