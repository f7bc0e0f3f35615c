/*
 * Shows one roast as a two-column grid in a scroll pane. init rebuilds the grid on each call: one
 * row per entry that RoastLabel.fieldData returns, then a heading and one row per comment, ordered
 * by the comment time comparator. Titles keep their preferred width while values grow and wrap.
 * The lot's tag is kept for the caller.
 */
package com.pelviria.roastingintelligence.ui.components;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * A read-only view of one roast: every field that has a value, then its comments in time order.
 */
public class RoastInfoPanel extends ScrollPane {

	private final GridPane grid = new GridPane();

	private String idTag;

	public RoastInfoPanel() {
		getStyleClass().add("roast-info-panel");
		grid.setHgap(12);
		grid.setVgap(4);
		grid.setPadding(new Insets(12));
		ColumnConstraints titles = new ColumnConstraints();
		// The title column never shrinks below its text.
		titles.setMinWidth(Label.USE_PREF_SIZE);
		ColumnConstraints values = new ColumnConstraints();
		values.setHgrow(Priority.ALWAYS);
		grid.getColumnConstraints().addAll(titles, values);
		setContent(grid);
		// Without fit-to-width the grid would keep its preferred width, and long values would not
		// wrap.
		setFitToWidth(true);
	}

	public void init(AppModel appModel, Roast roast) {
		idTag = roast.getLot() != null ? roast.getLot().getIdTag() : null;
		// Clearing the children stops repeated init calls from stacking rows; the column
		// constraints stay.
		grid.getChildren().clear();
		int row = 0;
		for (Map.Entry<String, RoastLabel.RoastLabelData> field : RoastLabel.fieldData(appModel, roast).entrySet()) {
			addRow(row++, field.getValue().getTitle(), field.getValue().getText());
		}
		// The list is copied so sorting leaves the roast's own list untouched; null comments count
		// as none, which also skips the heading.
		List<RoastingComment> comments = new ArrayList<>(roast.getComments() != null ? roast.getComments() : List.of());
		comments.sort(new RoastingComment.TimeComparator());
		if (!comments.isEmpty()) {
			Label heading = new Label(Messages.m_("Comments"));
			heading.getStyleClass().add("heading");
			GridPane.setMargin(heading, new Insets(8, 0, 0, 0));
			// The heading spans both columns.
			grid.add(heading, 0, row++, 2, 1);
			for (RoastingComment comment : comments) {
				// The value is the event text, the comment text, or both joined as "event: text";
				// with neither, the value is empty.
				String text = comment.getEvent() != null ? CommentLabel.idText(comment.getEvent()) : "";
				if (comment.getText() != null && !comment.getText().isEmpty()) {
					text = text.isEmpty() ? comment.getText() : text + ": " + comment.getText();
				}
				// The title column shows the comment's time as a duration.
				addRow(row++, RoastLabel.formatDuration(comment.getTime()), text);
			}
		}
	}

	private void addRow(int row, String title, String text) {
		Label titleLabel = new Label(title);
		titleLabel.getStyleClass().add("roast-info-panel__title");
		Label textLabel = new Label(text);
		textLabel.getStyleClass().add("roast-info-panel__value");
		textLabel.setWrapText(true);
		grid.addRow(row, titleLabel, textLabel);
	}

	/**
	 * The id tag of the shown roast's lot.
	 */
	public String getIdTag() {
		return idTag;
	}
}
