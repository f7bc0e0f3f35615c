package org.pelviria.roastingintelligence.model;

import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.pelviria.util.model.Unit;

/**
 * A live, observable curve: time in ms -> value. The classes in model.impl decorate it.
 */
public abstract class CurveModel {

    private final List<CurveListener> _listeners = new CopyOnWriteArrayList<>();

    public abstract String getName();

    public abstract Unit getUnit();

    /**
     * The values by time in ms (relative to the curve's start).
     */
    public abstract SortedMap<Long, Double> getValues();

    /**
     * The model at the bottom of a chain of decorators, the one that holds the measured values.
     */
    public abstract CurveModel getRootModel();

    /**
     * The absolute time (epoch ms) of the key 0; 0 when the curve has no start date.
     */
    protected long getOrigin() {
        return getRootModel() == this ? 0L : getRootModel().getOrigin();
    }

    public Double getValue(long time) {
        return getValues().get(time);
    }

    /**
     * The part of the curve from the absolute time fromMs on, as a curve starting at that time:
     * the keys are relative to fromMs.
     */
    public Map<Long, Double> tailCurve(long fromMs) {
        final long from = fromMs - getOrigin();
        final Map<Long, Double> tail = new TreeMap<>();
        for (Map.Entry<Long, Double> entry : getValues().tailMap(from).entrySet()) {
            tail.put(entry.getKey() - from, entry.getValue());
        }
        return tail;
    }

    public void addListener(CurveListener listener) {
        _listeners.add(listener);
    }

    public void removeListener(CurveListener listener) {
        _listeners.remove(listener);
    }

    public void fireCurveChanged() {
        for (CurveListener listener : _listeners) {
            listener.curveChanged(this);
        }
    }
}
