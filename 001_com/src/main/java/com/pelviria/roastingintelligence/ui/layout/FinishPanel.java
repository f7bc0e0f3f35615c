package com.pelviria.roastingintelligence.ui.layout;

import java.math.BigDecimal;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.beans.property.ObjectProperty;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.util.StringConverter;

import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.util.Messages;

import com.pelviria.roastingintelligence.ui.util.TranslatedListCell;
import com.pelviria.util.model.Unit;

/**
 * The form shown after a roast has stopped: the trimmed start and end time, the start and end
 * weight, two roast values with their units and the notes.
 */
public class FinishPanel extends VBox {

	private static final Pattern TIME_PATTERN = Pattern.compile("(-?)(\\d+):(\\d{1,2})");

	private final TextFormatter<Long> startTime = new TextFormatter<>(new TimeConverter());
	private final TextFormatter<Long> endTime = new TextFormatter<>(new TimeConverter());
	private final TextFormatter<Double> startWeight = new TextFormatter<>(new NumberConverter());
	private final TextFormatter<Double> endWeight = new TextFormatter<>(new NumberConverter());
	private final TextFormatter<Double> roastValue1 = new TextFormatter<>(new NumberConverter());
	private final TextFormatter<Double> roastValue2 = new TextFormatter<>(new NumberConverter());
	private final ComboBox<Unit> roastValue1UnitComboBox = new ComboBox<>();
	private final ComboBox<Unit> roastValue2UnitComboBox = new ComboBox<>();
	private final Label startWeightUnitLabel = new Label();
	private final Label endWeightUnitLabel = new Label();
	private final TextArea notesArea = new TextArea();

	public FinishPanel() {
		getStyleClass().add("finish-panel");
		setSpacing(8);

		Label heading = new Label(Messages.m_("Finish roasting"));
		heading.getStyleClass().add("heading");

		GridPane grid = new GridPane();
		grid.setHgap(8);
		grid.setVgap(8);
		int row = 0;
		grid.addRow(row++, new Label(Messages.m_("Start time")), newField(startTime));
		grid.addRow(row++, new Label(Messages.m_("End time")), newField(endTime));
		grid.addRow(row++, new Label(Messages.m_("Start weight")), newField(startWeight), startWeightUnitLabel);
		grid.addRow(row++, new Label(Messages.m_("End weight")), newField(endWeight), endWeightUnitLabel);
		grid.addRow(row++, new Label(Messages.m_("Roast value 1")), newField(roastValue1), initUnitComboBox(roastValue1UnitComboBox));
		grid.addRow(row++, new Label(Messages.m_("Roast value 2")), newField(roastValue2), initUnitComboBox(roastValue2UnitComboBox));

		Label notesLabel = new Label(Messages.m_("Roast notes"));
		notesArea.setWrapText(true);
		notesArea.setPrefRowCount(5);
		VBox.setVgrow(notesArea, Priority.ALWAYS);

		getChildren().addAll(heading, grid, notesLabel, notesArea);
	}

	/**
	 * The weights are read when the roast is saved, also by Shortcut+F while the focused field
	 * still holds typed text: every field's text is committed first, as Enter would.
	 */
	private <T> T committed(TextFormatter<T> formatter) {
		lookupAll(".text-field").forEach(field -> ((TextField) field).commitValue());
		return formatter.getValue();
	}

	private static TextField newField(TextFormatter<?> formatter) {
		TextField field = new TextField();
		field.setPrefColumnCount(6);
		field.setTextFormatter(formatter);
		return field;
	}

	private static ComboBox<Unit> initUnitComboBox(ComboBox<Unit> comboBox) {
		comboBox.getItems().setAll(Defaults.ROAST_VALUES);
		comboBox.setButtonCell(new TranslatedListCell<>());
		comboBox.setCellFactory(listView -> new TranslatedListCell<>());
		return comboBox;
	}

	/** The start of the roast in ms; null while the field holds no time. */
	public ObjectProperty<Long> startTimeProperty() {
		return startTime.valueProperty();
	}

	public Long getStartTime() {
		return startTime.getValue();
	}

	public void setStartTime(Long ms) {
		startTime.setValue(ms);
	}

	/** The end of the roast in ms; null while the field holds no time. */
	public ObjectProperty<Long> endTimeProperty() {
		return endTime.valueProperty();
	}

	public Long getEndTime() {
		return endTime.getValue();
	}

	public void setEndTime(Long ms) {
		endTime.setValue(ms);
	}

	public ObjectProperty<Double> startWeightProperty() {
		return startWeight.valueProperty();
	}

	public Double getStartWeight() {
		return committed(startWeight);
	}

	public void setStartWeight(Number weight) {
		startWeight.setValue(toDouble(weight));
	}

	public ObjectProperty<Double> endWeightProperty() {
		return endWeight.valueProperty();
	}

	public Double getEndWeight() {
		return committed(endWeight);
	}

	public void setEndWeight(Number weight) {
		endWeight.setValue(toDouble(weight));
	}

	/** The unit of the start and end weight. */
	public void setUnit(Unit unit) {
		startWeightUnitLabel.setText(Messages.m_(unit));
		endWeightUnitLabel.setText(Messages.m_(unit));
	}

	public Double getRoastValue1() {
		return roastValue1.getValue();
	}

	public void setRoastValue1(Number value) {
		roastValue1.setValue(toDouble(value));
	}

	public Double getRoastValue2() {
		return roastValue2.getValue();
	}

	public void setRoastValue2(Number value) {
		roastValue2.setValue(toDouble(value));
	}

	public Unit getRoastValue1Unit() {
		return roastValue1UnitComboBox.getValue();
	}

	public void setRoastValue1Unit(Unit unit) {
		roastValue1UnitComboBox.setValue(unit);
	}

	public Unit getRoastValue2Unit() {
		return roastValue2UnitComboBox.getValue();
	}

	public void setRoastValue2Unit(Unit unit) {
		roastValue2UnitComboBox.setValue(unit);
	}

	public String getNotes() {
		return notesArea.getText();
	}

	public void setNotes(String notes) {
		notesArea.setText(notes);
	}

	private static Double toDouble(Number value) {
		return value != null ? value.doubleValue() : null;
	}

	/**
	 * Minutes and seconds ("12:34", "-0:30") to ms and back. Text that is no time makes the field
	 * show its last value again; an empty field gives null.
	 */
	static class TimeConverter extends StringConverter<Long> {
		@Override
		public String toString(Long ms) {
			return ms != null ? TimerLabel.format(ms) : "";
		}

		@Override
		public Long fromString(String text) {
			if (text == null || text.trim().isEmpty()) {
				return null;
			}
			Matcher matcher = TIME_PATTERN.matcher(text.trim());
			if (!matcher.matches()) {
				throw new IllegalArgumentException("No time: " + text);
			}
			long ms = (Long.parseLong(matcher.group(2)) * 60 + Long.parseLong(matcher.group(3))) * 1000;
			return matcher.group(1).isEmpty() ? ms : -ms;
		}
	}

	/**
	 * A decimal number, with a point or a comma; an empty field gives null.
	 */
	static class NumberConverter extends StringConverter<Double> {
		@Override
		public String toString(Double value) {
			return value != null ? new BigDecimal(value.toString()).stripTrailingZeros().toPlainString() : "";
		}

		@Override
		public Double fromString(String text) {
			if (text == null || text.trim().isEmpty()) {
				return null;
			}
			return Double.valueOf(text.trim().replace(',', '.'));
		}
	}
}
