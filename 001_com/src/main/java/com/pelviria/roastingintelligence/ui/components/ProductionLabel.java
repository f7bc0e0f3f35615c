/*
 * Builds the graphic of one production list row from either a completed roast or a schedule,
 * filling the same four text labels. Each label goes through show, which hides an empty label and
 * removes its space. The row style classes are removed before new ones are added, because the same
 * label can be reused for another entry. init(Roast, ...) stores the app model and the check
 * counts that updateRoastData reads, so it must run before any later updateRoastData call. Callers
 * fill the context menu and may bind the selected property; both are reset on each init.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.util.model.Unit;

import java.text.DateFormat;
import java.util.Date;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * The graphic of a production list row: a completed roast (lot, profile, date, weights, roast
 * values and the lot's consistency check) or a scheduled roast (profile, date, batch size). Below
 * it the update panel can host the batch editor. Style classes "production-label--scheduled",
 * "--unsynced", "--check-ok" and "--check-error" mark the row; ":selected" marks the chosen
 * schedule.
 */
public class ProductionLabel extends Label {

	private static final PseudoClass SELECTED_PSEUDO_CLASS = PseudoClass.getPseudoClass("selected");

	private final Label titleLabel = new Label();

	private final Label dateLabel = new Label();

	private final Label weightLabel = new Label();

	private final Label detailLabel = new Label();

	private final BorderPane updatePanel = new BorderPane();

	/**
	 * invalidated runs on every change, including changes arriving through a binding, so :selected
	 * always matches the value.
	 */
	private final BooleanProperty selected = new SimpleBooleanProperty(this, "selected") {
		@Override
		protected void invalidated() {
			pseudoClassStateChanged(SELECTED_PSEUDO_CLASS, get());
		}
	};

	private AppModel appModel;

	/**
	 * -1 means no consistency check. The counts survive later updateRoastData calls, so a
	 * refreshed row keeps its check line.
	 */
	private int goalCount = -1;

	private int errorCount = -1;

	public ProductionLabel() {
		getStyleClass().add("production-label");
		titleLabel.getStyleClass().add("production-label__title");
		dateLabel.getStyleClass().add("production-label__date");
		weightLabel.getStyleClass().add("production-label__weight");
		detailLabel.getStyleClass().add("production-label__detail");
		for (Label label : new Label[] { titleLabel, dateLabel, weightLabel, detailLabel }) {
			// The inner labels wrap exactly when this label wraps.
			label.wrapTextProperty().bind(wrapTextProperty());
			label.managedProperty().bind(label.visibleProperty());
		}
		setGraphic(new VBox(2, titleLabel, dateLabel, weightLabel, detailLabel, updatePanel));
		// One empty menu is created here; init and resetLabels only clear its items, and callers
		// add their own.
		setContextMenu(new ContextMenu());
		setMaxWidth(Double.MAX_VALUE);
	}

	/**
	 * Shows a completed roast; goalCount and errorCount are the lot's consistency check (-1 = no
	 * check).
	 */
	public void init(Roast roast, int goalCount, int errorCount, AppModel appModel) {
		this.appModel = appModel;
		this.goalCount = goalCount;
		this.errorCount = errorCount;
		// The property is unbound first because setting a bound JavaFX property throws.
		selected.unbind();
		selected.set(false);
		getContextMenu().getItems().clear();
		updateRoastData(roast);
	}

	/**
	 * Shows a scheduled roast of the given profile (null when the profile is unknown).
	 */
	public void init(Scheduled scheduled, Profile profile, AppModel appModel) {
		this.appModel = appModel;
		resetLabels();
		removeRowStyles();
		getStyleClass().add("production-label--scheduled");
		show(titleLabel, profile != null ? profile.getName() : Messages.m_("Unknown profile"));
		show(dateLabel, format(scheduled.getDate()));
		// The schedule's own start weight comes first, then the profile's batch size; with
		// neither, the weight line is hidden.
		Measure weight = scheduled.getStartWeight() != null ? scheduled.getStartWeight() : (profile != null ? profile.getBatchSize() : null);
		show(weightLabel, weight != null ? RoastLabel.formatMeasure(weight.toUnit(appModel.getPreferences().getWeightUnit())) : null);
		show(detailLabel, null);
	}

	/**
	 * Shows the roast's current values, e.g. after its batch was edited.
	 */
	public void updateRoastData(Roast roast) {
		removeRowStyles();
		String idTag = roast.getLot() != null ? roast.getLot().getIdTag() : null;
		// An unknown profile key gives null, and the title falls back to the lot tag alone. With
		// no lot either, the title is hidden.
		Profile profile = roast.getProfile() != null ? appModel.getProfiles().get(roast.getProfile()) : null;
		show(titleLabel, profile != null ? (idTag != null ? idTag + "  " : "") + profile.getName() : idTag);
		show(dateLabel, format(roast.getStartDate()));

		Unit weightUnit = appModel.getPreferences().getWeightUnit();
		String weights = null;
		if (roast.getStartWeight() != null) {
			weights = RoastLabel.formatMeasure(roast.getStartWeight().toUnit(weightUnit));
			if (roast.getEndWeight() != null) {
				weights += " \u2192 " + RoastLabel.formatMeasure(roast.getEndWeight().toUnit(weightUnit));
				// A zero start weight skips the loss rather than dividing by zero.
				if (roast.getStartWeight().getAmount() > 0) {
					// Loss is (start − end) / start × 100; for example, 10 kg in and 8.5 kg out
					// gives 15 percent.
					double loss = roast.getStartWeight().subtract(roast.getEndWeight()).getAmount() / roast.getStartWeight().getAmount() * 100;
					weights += " (-" + RoastLabel.formatMeasure(new Measure(loss, Unit.PERCENT)) + ")";
				}
			}
		}
		show(weightLabel, weights);

		StringBuilder details = new StringBuilder();
		// Each present value is joined with ", "; missing measures are skipped.
		for (String key : new String[] { "roastValue", "roastValue2" }) {
			String value = RoastLabel.formatMeasure(roast.getMeasures().get(key));
			if (value != null) {
				details.append(details.length() > 0 ? ", " : "").append(value);
			}
		}
		// For example, 5 checks with 0 alerts marks the row check-ok, while any alert count above
		// 0 marks it check-error.
		if (goalCount >= 0) {
			details.append(details.length() > 0 ? "  " : "").append(Messages.m_("Checks: {0}, alerts: {1}", goalCount, errorCount));
			getStyleClass().add(errorCount > 0 ? "production-label--check-error" : "production-label--check-ok");
		}
		if (!roast.isSynced()) {
			details.append(details.length() > 0 ? "  " : "").append(Messages.m_("Not synced"));
			getStyleClass().add("production-label--unsynced");
		}
		// An empty builder hides the detail line.
		show(detailLabel, details.length() > 0 ? details.toString() : null);
	}

	/**
	 * Clears every text, the context menu's items and the selection.
	 */
	public void resetLabels() {
		for (Label label : new Label[] { titleLabel, dateLabel, weightLabel, detailLabel }) {
			show(label, null);
		}
		selected.unbind();
		selected.set(false);
		getContextMenu().getItems().clear();
	}

	/**
	 * Drops the scheduled, unsynced and check styles that a reused cell may still carry.
	 */
	private void removeRowStyles() {
		// Only the row-specific classes go; the base "production-label" stays, and the prefix
		// catches both check styles.
		getStyleClass().removeIf(s -> s.equals("production-label--scheduled") || s.equals("production-label--unsynced") || s.startsWith("production-label--check-"));
	}

	private static void show(Label label, String text) {
		label.setText(text);
		// Managed is bound to visible, so a hidden label also gives up its space.
		label.setVisible(text != null && !text.isEmpty());
	}

	private static String format(Date date) {
		// Uses the default locale with a medium date and a short time; null gives null, which
		// hides the label.
		return date != null ? DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date) : null;
	}

	public BorderPane getUpdatePanel() {
		return updatePanel;
	}

	public BooleanProperty selectedProperty() {
		return selected;
	}
}
