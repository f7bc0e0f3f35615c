/*
 * Keeps a millisecond value and a text field in step both ways: typed text that forms a complete
 * minutes:seconds time updates the value, and a change of the value or a loss of focus rewrites
 * the text from the value.
 */
package com.pelviria.roastingintelligence.ui.components;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.LongProperty;
import javafx.beans.property.SimpleLongProperty;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;

/**
 * A duration input in milliseconds, shown and typed as minutes and seconds ("17:00"). Seconds
 * must be below 60; typed durations are whole seconds.
 */
public class TimeEditor extends HBox {

	private static final Pattern TIME = Pattern.compile("(\\d+):([0-5]\\d)");

	private final TextField input = new TextField();

	private final LongProperty value = new SimpleLongProperty(this, "value");

	private boolean updatingText = false;

	public TimeEditor() {
		getStyleClass().add("time-editor");
		input.getStyleClass().add("time-editor__input");
		input.setPrefColumnCount(5);
		getChildren().add(input);
		// Edits that would leave text other than digits, one optional colon and at most two digits
		// after it are rejected, so "17:0" may stand while typing but sets no value until it
		// matches TIME.
		input.setTextFormatter(new TextFormatter<String>(change -> change.getControlNewText().matches("\\d*:?\\d{0,2}") ? change : null));
		input.textProperty().addListener((observable, oldValue, newValue) -> {
			// Skips the text that showValue writes itself, so it is not parsed back into the
			// value.
			if (updatingText) {
				return;
			}
			Matcher m = TIME.matcher(newValue);
			if (m.matches()) {
				// For example "17:05" gives (17 * 60 + 5) * 1000 = 1025000 ms.
				value.set((Long.parseLong(m.group(1)) * 60 + Long.parseLong(m.group(2))) * 1000);
			}
		});
		// Leaving the field discards a partial entry such as "3:" by showing the current value
		// again.
		input.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				showValue();
			}
		});
		value.addListener((observable, oldValue, newValue) -> showValue());
		showValue();
	}

	private void showValue() {
		updatingText = true;
		// The sign and any part below a second are dropped: 61500 ms and -61500 ms both show
		// "1:01".
		long seconds = Math.abs(value.get()) / 1000;
		input.setText(String.format("%d:%02d", seconds / 60, seconds % 60));
		updatingText = false;
	}

	public LongProperty valueProperty() {
		return value;
	}

	public long getValue() {
		return value.get();
	}

	public void setValue(long ms) {
		value.set(ms);
	}

	public TextField getInput() {
		return input;
	}
}
