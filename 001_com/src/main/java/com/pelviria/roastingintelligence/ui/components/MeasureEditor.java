package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.math.RoundingMode;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.value.ObservableValue;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.HBox;

import org.pelviria.roastingintelligence.util.Messages;

/**
 * A numeric input followed by its unit. Typing a number sets the value; setting the value shows it
 * rounded to one decimal without trailing zeros (5.0 shows as "5"). Once unit-value coupling is enabled, a unit change
 * converts the value, either as a difference (relative) or as an absolute value, rounded to a
 * whole number like the settings it edits.
 */
public class MeasureEditor extends HBox {

	private final TextField input = new TextField();

	private final Label unitLabel = new Label();

	private final ObjectProperty<Double> value = new SimpleObjectProperty<>(this, "value");

	private final ObjectProperty<Unit> unit = new SimpleObjectProperty<>(this, "unit");

	private boolean unitValueCoupling = false;

	private boolean relative = false;

	private boolean updatingText = false;

	public MeasureEditor() {
		getStyleClass().add("measure-editor");
		input.getStyleClass().add("measure-editor__input");
		unitLabel.getStyleClass().add("measure-editor__unit");
		input.setPrefColumnCount(5);
		setAlignment(Pos.CENTER_LEFT);
		setSpacing(4);
		getChildren().addAll(input, unitLabel);

		input.setTextFormatter(new TextFormatter<String>(change -> change.getControlNewText().matches("-?\\d*([.,]\\d*)?") ? change : null));
		input.textProperty().addListener((observable, oldValue, newValue) -> {
			if (updatingText) {
				return;
			}
			Double parsed = parse(newValue);
			if (parsed != null) {
				value.set(parsed);
			}
		});
		// Leaving the field shows the value again, so an unfinished entry such as "-" disappears.
		input.focusedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				showValue();
			}
		});
		// An invalidation listener, added first, so the text follows before bindings that read it.
		value.addListener(observable -> {
			Double newValue = value.get();
			Double shown = parse(input.getText());
			if (newValue == null || !newValue.equals(shown)) {
				showValue();
			}
		});
		unit.addListener((observable, oldUnit, newUnit) -> {
			unitLabel.setText(newUnit != null ? Messages.m_(newUnit) : "");
			if (unitValueCoupling && oldUnit != null && newUnit != null && !oldUnit.equals(newUnit) && value.get() != null) {
				BigDecimal converted = newUnit.from(BigDecimal.valueOf(value.get()), oldUnit, null, relative);
				value.set(converted.setScale(0, RoundingMode.HALF_EVEN).doubleValue());
			}
		});
	}

	private static Double parse(String text) {
		if (text == null) {
			return null;
		}
		try {
			return Double.valueOf(text.replace(',', '.'));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	private void showValue() {
		updatingText = true;
		Double v = value.get();
		input.setText(v == null ? "" : BigDecimal.valueOf(v).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString());
		updatingText = false;
	}

	/**
	 * From now on a unit change converts the value: as a temperature difference if relative is
	 * true (5 °C become 9 °F), otherwise as an absolute value (45 °C become 113 °F).
	 */
	public void enableUnitValueCoupling(boolean relative) {
		this.unitValueCoupling = true;
		this.relative = relative;
	}

	public ObjectProperty<Unit> unitProperty() {
		return unit;
	}

	public ObservableValue<Double> valueProperty() {
		return value;
	}

	public Number getValue() {
		return value.get();
	}

	/**
	 * Null clears the input.
	 */
	public void setValue(Number value) {
		this.value.set(value != null ? value.doubleValue() : null);
	}

	public TextField getInput() {
		return input;
	}
}
