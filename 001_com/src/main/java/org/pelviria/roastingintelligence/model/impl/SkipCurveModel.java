package org.pelviria.roastingintelligence.model.impl;

import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveModel;

/**
 * A chart view of another model that skips every other point (the last point is always kept).
 */
public class SkipCurveModel extends DecoratorCurveModel {

    public SkipCurveModel(final CurveModel model) {
        super(model);
    }

    @Override
    public SortedMap<Long, Double> getValues() {
        final SortedMap<Long, Double> source = _model.getValues();
        final SortedMap<Long, Double> values = new TreeMap<>();
        int index = 0;
        for (Long time : source.keySet()) {
            if (index++ % 2 == 0) {
                values.put(time, source.get(time));
            }
        }
        if (!source.isEmpty()) {
            values.put(source.lastKey(), source.get(source.lastKey()));
        }
        return values;
    }
}
