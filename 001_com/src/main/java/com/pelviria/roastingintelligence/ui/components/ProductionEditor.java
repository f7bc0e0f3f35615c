/*
 * Edits a roast inside its list row in three steps. startEditing loads the roast's end weight, two
 * roast values and notes into the editors and keeps a snapshot of what it showed, so isDirty can
 * compare against it. save writes the inputs back into the same roast object and runs the caller's
 * consumer on a background thread. cancel forgets the roast and the consumer. save reads both
 * fields, so startEditing must come first. The cancel button's action and the update label's later
 * text are left to the caller.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.util.model.Unit;

import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.function.Consumer;

import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Edits a synced roast's final values (end weight, the two roast values, notes) inside its
 * production list row. Save writes them into the roast and hands it to the save action off the
 * FX thread; the editor is visible only while a roast is being edited.
 */
public class ProductionEditor extends VBox {

	private static final Log log = LogFactory.getLog(ProductionEditor.class);

	/**
	 * Keys into the roast's measures map; ProductionLabel reads the same keys as string literals.
	 */
	private static final String ROAST_VALUE = "roastValue";

	private static final String ROAST_VALUE_2 = "roastValue2";

	private final MeasureEditor endWeightEditor = new MeasureEditor();

	private final MeasureEditor roastValueEditor = new MeasureEditor();

	private final MeasureEditor roastValue2Editor = new MeasureEditor();

	private final TextArea notesInput = new TextArea();

	private final Label updateLabel = new Label();

	private final Button saveButton = new Button(Messages.m_("Save"));

	private final Button cancelButton = new Button(Messages.m_("Cancel"));

	/**
	 * Null before startEditing and after cancel; isDirty then reports false.
	 */
	private Roast roast;

	private Consumer<Roast> onSave;

	/**
	 * Snapshot of the values as shown right after startEditing; only isDirty reads these.
	 */
	private Number initialEndWeight;

	private Number initialRoastValue;

	private Number initialRoastValue2;

	private String initialNotes;

	public ProductionEditor() {
		getStyleClass().add("production-editor");
		setSpacing(6);
		setPadding(new Insets(6, 0, 0, 0));
		GridPane grid = new GridPane();
		grid.setHgap(8);
		grid.setVgap(4);
		// the labels keep their full text; the editors take the narrower row
		ColumnConstraints labels = new ColumnConstraints();
		labels.setMinWidth(Region.USE_PREF_SIZE);
		grid.getColumnConstraints().add(labels);
		grid.addRow(0, new Label(Messages.m_("End weight")), endWeightEditor);
		grid.addRow(1, new Label(Messages.m_("Roast value")), roastValueEditor);
		grid.addRow(2, new Label(Messages.m_("Roast value 2")), roastValue2Editor);
		grid.addRow(3, new Label(Messages.m_("Notes")), notesInput);
		notesInput.setWrapText(true);
		notesInput.setPrefRowCount(3);
		notesInput.setPrefColumnCount(20);
		updateLabel.getStyleClass().add("production-editor__update");
		updateLabel.setWrapText(true);
		saveButton.getStyleClass().add("button--primary");
		saveButton.setOnAction(e -> save());
		HBox buttons = new HBox(8, cancelButton, saveButton);
		buttons.setAlignment(Pos.CENTER_RIGHT);
		getChildren().addAll(grid, updateLabel, buttons);
		// Hidden until startEditing; because managed follows visible, the hidden editor takes no
		// space in the row.
		setVisible(false);
		managedProperty().bind(visibleProperty());
	}

	/**
	 * Shows the roast's values; the weight in the preferred weight unit, a roast value in its own
	 * unit or, when it has none yet, in the preferred roast value unit.
	 */
	public void startEditing(Roast roast, AppModel appModel, Consumer<Roast> onSave) {
		this.roast = roast;
		this.onSave = onSave;
		Unit weightUnit = appModel.getPreferences().getWeightUnit();
		endWeightEditor.unitProperty().set(weightUnit);
		// A roast without an end weight clears the input; otherwise the amount is first converted
		// to the preferred weight unit.
		endWeightEditor.setValue(roast.getEndWeight() != null ? roast.getEndWeight().toUnit(weightUnit).getAmount() : null);
		show(roastValueEditor, roast.getMeasures().get(ROAST_VALUE), appModel.getPreferences().getRoastValueUnit());
		show(roastValue2Editor, roast.getMeasures().get(ROAST_VALUE_2), appModel.getPreferences().getRoastValue2Unit());
		notesInput.setText(roast.getNotes());
		// The snapshot is read back from the editors rather than the roast, so it holds the same
		// Double that getValue later returns. An untouched editor therefore compares equal.
		initialEndWeight = endWeightEditor.getValue();
		initialRoastValue = roastValueEditor.getValue();
		initialRoastValue2 = roastValue2Editor.getValue();
		initialNotes = notesInput.getText();
		updateLabel.setText("");
		saveButton.setDisable(false);
		setVisible(true);
	}

	private static void show(MeasureEditor editor, Measure measure, Unit preferredUnit) {
		// The measure's own unit wins; only a missing measure or a measure without a unit falls
		// back to the preferred unit.
		editor.unitProperty().set(measure != null && measure.getUnit() != null ? measure.getUnit() : preferredUnit);
		editor.setValue(measure != null ? measure.getAmount() : null);
	}

	/**
	 * Whether a shown value differs from the roast's value when editing started.
	 */
	public boolean isDirty() {
		// normalize makes null and empty notes equal, so a roast with null notes and an empty text
		// area count as unchanged.
		return roast != null && (!Objects.equals(initialEndWeight, endWeightEditor.getValue())
				|| !Objects.equals(initialRoastValue, roastValueEditor.getValue())
				|| !Objects.equals(initialRoastValue2, roastValue2Editor.getValue())
				|| !Objects.equals(normalize(initialNotes), normalize(notesInput.getText())));
	}

	private static String normalize(String text) {
		return text == null ? "" : text;
	}

	private void save() {
		final Roast edited = roast;
		// An empty end weight input keeps the roast's existing end weight; put below removes an
		// empty roast value instead.
		if (endWeightEditor.getValue() != null) {
			// The new measure takes the unit the editor shows, so a weight loaded in the preferred
			// unit is saved in that unit.
			edited.setEndWeight(new Measure(endWeightEditor.getValue().doubleValue(), endWeightEditor.unitProperty().get()));
		}
		put(edited, ROAST_VALUE, roastValueEditor);
		put(edited, ROAST_VALUE_2, roastValue2Editor);
		edited.setNotes(notesInput.getText());
		// Disabled while the save runs; in this class only the failure handler enables it again.
		saveButton.setDisable(true);
		updateLabel.setText(Messages.m_("Saving ..."));
		final Consumer<Roast> action = onSave;
		// The consumer runs on the common pool. The exception reaching exceptionally is usually a
		// CompletionException wrapping the real one, hence getCause. The handler runs off the FX
		// thread, so UI changes go through Platform.runLater.
		CompletableFuture.runAsync(() -> action.accept(edited)).exceptionally(e -> {
			Throwable ex = e.getCause() != null ? e.getCause() : e;
			log.error("Error saving batch", ex);
			Platform.runLater(() -> {
				saveButton.setDisable(false);
				updateLabel.setText(Messages.m_("Error saving batch:") + " " + ex.getMessage());
			});
			return null;
		});
	}

	/**
	 * A cleared editor removes the key, so the roast no longer carries that value.
	 */
	private static void put(Roast roast, String key, MeasureEditor editor) {
		if (editor.getValue() != null) {
			roast.getMeasures().put(key, new Measure(editor.getValue().doubleValue(), editor.unitProperty().get()));
		} else {
			roast.getMeasures().remove(key);
		}
	}

	/**
	 * Closes the editor without saving.
	 */
	public void cancel() {
		// Nothing was written to the roast since startEditing, so dropping it leaves the roast
		// unchanged.
		roast = null;
		onSave = null;
		setVisible(false);
	}

	public Roast getRoast() {
		return roast;
	}

	public Label getUpdateLabel() {
		return updateLabel;
	}

	public Button getCancelButton() {
		return cancelButton;
	}
}
