/*
 * Loads each of the package's four FXML views the way the program does and checks that the loader
 * built the expected controller class, and for the main panel a BorderPane root. A view whose FXML
 * no longer matches its controller fails here.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import javafx.fxml.FXMLLoader;
import javafx.scene.layout.BorderPane;

import org.junit.jupiter.api.Test;

class LayoutViewsTest {

	@Test
	void everyViewLoadsWithItsController() throws Exception {
		FXMLLoader main = LayoutViews.load("MainPanel.fxml");
		assertInstanceOf(MainPanelController.class, main.getController());
		assertInstanceOf(BorderPane.class, main.getRoot());
		assertInstanceOf(PreferencesWindowController.class, LayoutViews.load("PreferencesWindow.fxml").getController());
		assertInstanceOf(LoginWindowController.class, LayoutViews.load("LoginWindow.fxml").getController());
		assertInstanceOf(PrintWindowController.class, LayoutViews.load("PrintWindow.fxml").getController());
	}
}
