/*
 * Shows a measured curve followed by its prediction, starting just after the last measured time.
 * The values are rebuilt on each getValues call, and listener calls from either model are passed
 * on to this model's own listeners.
 */
package org.pelviria.roastingintelligence.model.impl;

import java.util.SortedMap;
import java.util.TreeMap;

import org.pelviria.roastingintelligence.model.CurveListener;
import org.pelviria.roastingintelligence.model.CurveModel;

import com.pelviria.util.model.Unit;

/**
 * Joins a measured curve with its predicted continuation: the measured values, then the
 * predicted values after the last measured time. It takes the prediction's name.
 */
public class CombinedCurveModel extends CurveModel implements CurveListener {

    private final CurveModel _measured;
    private final CurveModel _prediction;

    public CombinedCurveModel(final CurveModel measured, final CurveModel prediction) {
        _measured = measured;
        _prediction = prediction;
    }

    @Override
    public void curveChanged(final CurveModel source) {
        fireCurveChanged();
    }

    @Override
    public String getName() {
        return _prediction.getName();
    }

    @Override
    public Unit getUnit() {
        return _measured.getUnit();
    }

    @Override
    public SortedMap<Long, Double> getValues() {
        // The copy keeps putAll from changing the measured model's own map.
        final SortedMap<Long, Double> values = new TreeMap<>(_measured.getValues());
        // With measured keys 0, 1000 and 2000 and predicted keys 1500, 2000 and 3000,
        // tailMap(2001) keeps only 3000. With no measured values, the whole prediction is used.
        final SortedMap<Long, Double> predicted = values.isEmpty() ? _prediction.getValues()
                : _prediction.getValues().tailMap(values.lastKey() + 1);
        values.putAll(predicted);
        return values;
    }

    @Override
    public CurveModel getRootModel() {
        // The root comes from the measured side, so getOrigin and tailCurve use the measured
        // curve's start.
        return _measured.getRootModel();
    }
}
