package com.pelviria.roastingintelligence.ui.components;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;

import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * One entry of the upcoming comments sidebar: the comment's time, event or text and reference
 * temperature, with a check button (the graphic) that adds the comment to the running roast. The
 * blank label keeps a row free.
 */
public class CommentLabel extends Label {

	private final Button editButton = new Button();

	public CommentLabel(EventHandler<ActionEvent> onCheck, String checkIcon) {
		this();
		ImageView icon = new ImageView(checkIcon);
		icon.setFitWidth(15);
		icon.setPreserveRatio(true);
		editButton.setGraphic(icon);
		editButton.setOnAction(onCheck);
		editButton.setVisible(true);
		setGraphic(editButton);
	}

	public CommentLabel() {
		getStyleClass().add("comment-label");
		editButton.getStyleClass().add("button--transparent");
		editButton.setFocusTraversable(false);
		editButton.setVisible(false);
		editButton.managedProperty().bind(editButton.visibleProperty());
		setMaxWidth(Double.MAX_VALUE);
	}

	/**
	 * Shows "m:ss  event: text  (temperature)"; a comment without event shows only its text.
	 */
	public void init(RoastingComment comment, Measure temp) {
		StringBuilder text = new StringBuilder(RoastLabel.formatDuration(comment.getTime()));
		text.append("  ");
		if (comment.getEvent() != null) {
			text.append(idText(comment.getEvent()));
			if (comment.getText() != null && !comment.getText().isEmpty()) {
				text.append(": ").append(comment.getText());
			}
		} else if (comment.getText() != null) {
			text.append(comment.getText());
		}
		if (temp != null) {
			text.append("  (").append(RoastLabel.formatMeasure(temp)).append(")");
		}
		setText(text.toString());
	}

	public Button getEditButton() {
		return editButton;
	}

	/**
	 * The translated name of an event or channel id: the id's words with the first capitalised, e.g.
	 * "firstCrack" gives m_("First crack"), "gasControl" gives m_("Gas control").
	 */
	static String idText(String event) {
		String words = event.replaceAll("([a-z0-9])([A-Z])", "$1 $2").toLowerCase();
		return Messages.m_(Character.toUpperCase(words.charAt(0)) + words.substring(1));
	}
}
