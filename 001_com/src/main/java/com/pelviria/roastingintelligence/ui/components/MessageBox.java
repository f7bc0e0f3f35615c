package com.pelviria.roastingintelligence.ui.components;

import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.VBox;

/**
 * A message panel of the main window: an optional bold title above the text and, when given, a
 * close button in the top-right corner (its action is set by the caller).
 */
public class MessageBox extends BorderPane {

	private final Label titleLabel = new Label();

	public MessageBox(String text, String styleClass, Button closeButton) {
		getStyleClass().add("message-box");
		if (styleClass != null) {
			getStyleClass().add(styleClass);
		}
		titleLabel.getStyleClass().add("message-box__title");
		titleLabel.setWrapText(true);
		titleLabel.setVisible(false);
		titleLabel.managedProperty().bind(titleLabel.visibleProperty());
		Label textLabel = new Label(text);
		textLabel.getStyleClass().add("message-box__text");
		textLabel.setWrapText(true);
		setCenter(new VBox(4, titleLabel, textLabel));
		if (closeButton != null) {
			BorderPane.setAlignment(closeButton, Pos.TOP_RIGHT);
			setRight(closeButton);
		}
	}

	public void setTitle(String title) {
		titleLabel.setText(title);
		titleLabel.setVisible(title != null && !title.isEmpty());
	}
}
