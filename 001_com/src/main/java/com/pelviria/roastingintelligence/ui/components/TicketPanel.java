/*
 * Builds a support-ticket form of a heading, a subject field, a wrapping description area and a
 * right-aligned send button; it only gathers input, and a caller reads the texts through the
 * getters and attaches its own action to the button.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.util.Messages;

/**
 * The support-ticket form: subject, description and a submit button that is enabled once both
 * are filled in.
 */
public class TicketPanel extends VBox {

	private final TextField subject = new TextField();

	private final TextArea description = new TextArea();

	private final Button submitButton = new Button(Messages.m_("Send"));

	public TicketPanel() {
		getStyleClass().add("ticket-panel");
		setSpacing(6);
		setPadding(new Insets(10));
		Label heading = new Label(Messages.m_("Support ticket"));
		heading.getStyleClass().add("heading");
		description.setWrapText(true);
		description.setPrefRowCount(8);
		description.setPrefColumnCount(40);
		submitButton.getStyleClass().add("button--primary");
		// The binding keeps the button disabled while either text is empty and enables it once
		// both hold a character; text made only of spaces counts as filled.
		submitButton.disableProperty().bind(subject.textProperty().isEmpty().or(description.textProperty().isEmpty()));
		HBox buttons = new HBox(submitButton);
		buttons.setAlignment(Pos.CENTER_RIGHT);
		getChildren().addAll(heading, new Label(Messages.m_("Subject")), subject,
				new Label(Messages.m_("Description")), description, buttons);
	}

	/**
	 * The panel registers no action on the button, so sending depends on the handler the caller
	 * adds.
	 */
	public Button getSubmitButton() {
		return submitButton;
	}

	public String getSubject() {
		return subject.getText();
	}

	public String getDescription() {
		return description.getText();
	}
}
