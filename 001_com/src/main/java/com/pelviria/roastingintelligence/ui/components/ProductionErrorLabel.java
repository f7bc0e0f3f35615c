package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.control.Label;

/**
 * The production list row of a roast file that could not be loaded.
 */
public class ProductionErrorLabel extends Label {

	public ProductionErrorLabel(String message) {
		super(message);
		getStyleClass().add("production-error-label");
		setWrapText(true);
	}
}
