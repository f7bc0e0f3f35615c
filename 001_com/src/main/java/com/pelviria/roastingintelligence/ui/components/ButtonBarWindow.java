/*
 * Builds a stage whose scene root is a BorderPane with a right-aligned button bar at the bottom,
 * styled by the application's style sheet. Callers chain withButton to add buttons and put their
 * content in the centre of getRoot.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.stage.Stage;

import com.pelviria.roastingintelligence.ui.JavaFxController;

/**
 * A window whose root holds the content in its centre and a right-aligned button bar (an HBox
 * styled "button-bar") at its bottom.
 */
public class ButtonBarWindow extends Stage {

	private final BorderPane root = new BorderPane();

	private final HBox buttonBar = new HBox(8);

	public ButtonBarWindow() {
		buttonBar.getStyleClass().add("button-bar");
		buttonBar.setAlignment(Pos.CENTER_RIGHT);
		buttonBar.setPadding(new Insets(8));
		// Being the root's bottom node, the bar is where JavaFxUtil.reverseButtonBars looks for
		// HBoxes to reverse on Windows.
		root.setBottom(buttonBar);
		Scene scene = new Scene(root);
		scene.getStylesheets().add(JavaFxController.STYLE_SHEET);
		setScene(scene);
	}

	/**
	 * Each button goes after those added before, and returning this lets calls chain.
	 */
	public ButtonBarWindow withButton(String text, EventHandler<ActionEvent> handler) {
		Button button = new Button(text);
		button.setOnAction(handler);
		buttonBar.getChildren().add(button);
		return this;
	}

	public BorderPane getRoot() {
		return root;
	}
}
