package com.pelviria.roastingintelligence.ui.components;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;

/**
 * A preset-value button of the ControlSlider with a tick pointing at the slider. Right-to-left
 * orientation puts the tick on the other side of the button.
 */
public class SliderButton extends HBox {

	private final Button button = new Button();

	private final int value;

	public SliderButton(int value) {
		this.value = value;
		getStyleClass().add("control-slider__btn-wrapper");
		button.getStyleClass().add("control-slider__btn");
		button.setFocusTraversable(false);
		Region tick = new Region();
		tick.getStyleClass().add("control-slider__btn-tick");
		tick.setMinSize(6, 1);
		tick.setPrefSize(6, 1);
		tick.setMaxSize(6, 1);
		setAlignment(Pos.CENTER_LEFT);
		getChildren().addAll(button, tick);
	}

	public Button getButton() {
		return button;
	}

	public int getValue() {
		return value;
	}
}
