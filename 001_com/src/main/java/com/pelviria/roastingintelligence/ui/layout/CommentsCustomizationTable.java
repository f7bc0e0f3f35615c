/*
 * Lays out a grid with one row per event and up to four checkbox columns, with a spinner below,
 * and exposes each column through a getter and setter that a caller uses to load and save
 * settings. Each of the three event columns keeps its checkboxes in a map keyed by event id; the
 * setters tick exactly the listed events and the getters read the ticked ones back. Only the gas
 * and airflow rows get a pre-fill checkbox, held in two separate fields.
 */
package com.pelviria.roastingintelligence.ui.layout;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

import javafx.geometry.HPos;
import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.SwingUtil;

/**
 * A table of the events: per event whether it is offered in the comment popup, shown in the
 * sidebar and shown on the chart; for gas and airflow whether a new comment is pre-filled with
 * the current value; below it the number of upcoming comments in the sidebar.
 */
public class CommentsCustomizationTable extends VBox {

	private static final String GAS = "gas";
	private static final String AIRFLOW = "airflow";

	/** The rows: the standard events, then the further events enabled by default. */
	private static final String[] EVENTS = Stream.concat(Arrays.stream(Defaults.EVENTS), Arrays.stream(Defaults.EVENTS_ENABLED))
			.distinct().toArray(String[]::new);

	/**
	 * Filled in EVENTS order while the rows are built, so these insertion-ordered maps give back
	 * events in row order.
	 */
	private final Map<String, CheckBox> popupCheckboxes = new LinkedHashMap<>();
	private final Map<String, CheckBox> sidebarCheckboxes = new LinkedHashMap<>();
	private final Map<String, CheckBox> chartCheckboxes = new LinkedHashMap<>();
	private final CheckBox gasPreFillCheckbox = new CheckBox();
	private final CheckBox airflowPreFillCheckbox = new CheckBox();
	/**
	 * Range 0 to 20, starting at 3 until setNumCommentsSidebar sets another value.
	 */
	private final Spinner<Integer> numCommentsSidebarSpinner = new Spinner<>(0, 20, 3);

	public CommentsCustomizationTable() {
		getStyleClass().add("comments-customization-table");
		setSpacing(12);

		GridPane table = new GridPane();
		table.setHgap(16);
		table.setVgap(6);
		String[] headings = { "Events", "Add comments", "Sidebar", "Chart", "Pre-fill" };
		for (int column = 0; column < headings.length; column++) {
			Label heading = new Label(Messages.m_(headings[column]));
			heading.getStyleClass().add("heading");
			table.add(heading, column, 0);
			// The event column stays left-aligned; the checkbox columns are centred over their
			// boxes.
			if (column > 0) {
				GridPane.setHalignment(heading, HPos.CENTER);
			}
		}
		// Row 0 holds the headings, so the events start at row 1.
		int row = 1;
		for (String event : EVENTS) {
			table.add(new Label(SwingUtil.getEventLabel(event)), 0, row);
			addCheckbox(table, 1, row, event, popupCheckboxes);
			addCheckbox(table, 2, row, event, sidebarCheckboxes);
			addCheckbox(table, 3, row, event, chartCheckboxes);
			// Only these two rows fill the pre-fill column; every other row leaves that cell
			// empty.
			if (GAS.equals(event)) {
				addCheckbox(table, 4, row, gasPreFillCheckbox);
			} else if (AIRFLOW.equals(event)) {
				addCheckbox(table, 4, row, airflowPreFillCheckbox);
			}
			row++;
		}

		HBox numComments = new HBox(8, new Label(Messages.m_("Comments to display")), numCommentsSidebarSpinner);
		numComments.setAlignment(Pos.CENTER_LEFT);
		numCommentsSidebarSpinner.setPrefWidth(80);

		getChildren().addAll(table, numComments);
	}

	/**
	 * Registers the box in the column's map before placing it, so the getters and setters of that
	 * column reach it.
	 */
	private static void addCheckbox(GridPane table, int column, int row, String event, Map<String, CheckBox> checkboxes) {
		CheckBox checkbox = new CheckBox();
		checkboxes.put(event, checkbox);
		addCheckbox(table, column, row, checkbox);
	}

	private static void addCheckbox(GridPane table, int column, int row, CheckBox checkbox) {
		table.add(checkbox, column, row);
		GridPane.setHalignment(checkbox, HPos.CENTER);
	}

	private static String[] getChecked(Map<String, CheckBox> checkboxes) {
		// Returns the ticked event ids in row order, or an empty array when none is ticked.
		return checkboxes.entrySet().stream().filter(e -> e.getValue().isSelected()).map(Map.Entry::getKey).toArray(String[]::new);
	}

	private static void setChecked(Map<String, CheckBox> checkboxes, String... events) {
		// Every box in the column is set, so events left out get cleared, while ids without a row
		// or listed twice change nothing; a call with no events clears the whole column.
		Set<String> checked = new LinkedHashSet<>(Arrays.asList(events));
		checkboxes.forEach((event, checkbox) -> checkbox.setSelected(checked.contains(event)));
	}

	public String[] getEnabledEventsSidebar() {
		return getChecked(sidebarCheckboxes);
	}

	public void setEnabledEventsSidebar(String... events) {
		setChecked(sidebarCheckboxes, events);
	}

	public String[] getEnabledEventsChart() {
		return getChecked(chartCheckboxes);
	}

	public void setEnabledEventsChart(String... events) {
		setChecked(chartCheckboxes, events);
	}

	public String[] getEnabledEventsPopup() {
		return getChecked(popupCheckboxes);
	}

	public void setEnabledEventsPopup(String... events) {
		setChecked(popupCheckboxes, events);
	}

	public boolean isGasPreFillEnabled() {
		return gasPreFillCheckbox.isSelected();
	}

	public void setGasPreFillEnabled(boolean enabled) {
		gasPreFillCheckbox.setSelected(enabled);
	}

	public boolean isAirflowPreFillEnabled() {
		return airflowPreFillCheckbox.isSelected();
	}

	public void setAirflowPreFillEnabled(boolean enabled) {
		airflowPreFillCheckbox.setSelected(enabled);
	}

	public int getNumCommentsSidebar() {
		// The spinner is not made editable, so its value only moves by its arrows within 0 to 20
		// or through the setter.
		return numCommentsSidebarSpinner.getValue();
	}

	public void setNumCommentsSidebar(int numCommentsSidebar) {
		numCommentsSidebarSpinner.getValueFactory().setValue(numCommentsSidebar);
	}
}
