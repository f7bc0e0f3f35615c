package com.pelviria.roastingintelligence.ui.components;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * A section heading in the preferences: the text followed by a horizontal line. In FXML it takes
 * the heading as its text attribute, e.g. {@code <SeparatorHeading text="%General"/>}.
 */
public class SeparatorHeading extends HBox {

	private final Label label = new Label();

	public SeparatorHeading() {
		getStyleClass().add("separator-heading");
		label.getStyleClass().add("heading");
		label.setMinWidth(Label.USE_PREF_SIZE);
		Separator separator = new Separator();
		HBox.setHgrow(separator, Priority.ALWAYS);
		setAlignment(Pos.CENTER_LEFT);
		setSpacing(8);
		getChildren().addAll(label, separator);
	}

	public String getText() {
		return label.getText();
	}

	public void setText(String text) {
		label.setText(text);
	}
}
