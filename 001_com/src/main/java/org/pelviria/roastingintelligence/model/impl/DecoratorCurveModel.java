package org.pelviria.roastingintelligence.model.impl;

import org.pelviria.roastingintelligence.model.CurveModel;

import com.pelviria.util.model.Unit;

/**
 * A model computed from another one: it has the other's name, unit and root model and changes
 * whenever the other does.
 */
public abstract class DecoratorCurveModel extends CurveModel {

    protected final CurveModel _model;

    protected DecoratorCurveModel(final CurveModel model) {
        _model = model;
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
    public CurveModel getRootModel() {
        return _model.getRootModel();
    }
}
