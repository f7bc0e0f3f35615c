package org.pelviria.roastingintelligence.model.impl;

import java.util.Date;
import java.util.SortedMap;
import java.util.concurrent.ConcurrentSkipListMap;

import org.pelviria.roastingintelligence.model.CurveModel;

import com.pelviria.util.model.Unit;

/**
 * The plain, mutable curve model. Its keys are ms after its start date (or plain ms without one).
 */
public class StandardCurveModel extends CurveModel {

    private final String _name;
    private final Unit _unit;
    private final SortedMap<Long, Double> _values = new ConcurrentSkipListMap<>();
    private volatile long _origin;

    public StandardCurveModel(final String name, final Unit unit) {
        this(name, null, unit);
    }

    public StandardCurveModel(final String name, final Date start, final Unit unit) {
        _name = name;
        _unit = unit;
        _origin = start != null ? start.getTime() : 0L;
    }

    /**
     * Moves the start of the curve; the values keep their absolute times, so their keys change
     * by the difference.
     */
    public void setStartDate(final Date start) {
        final long shift = start.getTime() - _origin;
        if (shift != 0) {
            final SortedMap<Long, Double> copy = new ConcurrentSkipListMap<>(_values);
            _values.clear();
            copy.forEach((time, value) -> _values.put(time - shift, value));
        }
        _origin = start.getTime();
    }

    @Override
    protected long getOrigin() {
        return _origin;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public Unit getUnit() {
        return _unit;
    }

    @Override
    public SortedMap<Long, Double> getValues() {
        return _values;
    }

    @Override
    public CurveModel getRootModel() {
        return this;
    }
}
