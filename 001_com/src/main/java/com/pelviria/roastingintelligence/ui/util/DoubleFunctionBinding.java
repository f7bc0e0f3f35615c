package com.pelviria.roastingintelligence.ui.util;

import java.util.function.DoubleUnaryOperator;

import javafx.beans.binding.DoubleBinding;

/**
 * A binding whose value is a function of another numeric binding, e.g. the floor of a half height.
 */
public class DoubleFunctionBinding extends DoubleBinding {

	private final DoubleBinding source;

	private final DoubleUnaryOperator function;

	public DoubleFunctionBinding(DoubleBinding source, DoubleUnaryOperator function) {
		this.source = source;
		this.function = function;
		bind(source);
	}

	@Override
	protected double computeValue() {
		return function.applyAsDouble(source.get());
	}
}
