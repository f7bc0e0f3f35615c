/*
 * Exercises JavaFX helper functions: a button bound to a boolean property, selecting a toggle by
 * its user data, a stream over all descendants of a node, and colour hex formatting. The toolkit
 * is started once before all tests, because the bindings are installed on the FX thread through
 * FxThread.call.
 */
package com.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javafx.beans.property.SimpleBooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class JavaFxUtilTest {

	@BeforeAll
	static void startToolkit() {
		FxThread.start();
	}

	@Test
	void buttonFollowsCondition() throws Exception {
		SimpleBooleanProperty replayAvailable = new SimpleBooleanProperty(true);
		EventHandler<ActionEvent> replay = e -> { };
		EventHandler<ActionEvent> start = e -> { };
		Button primary = new Button();
		Button secondary = new Button();
		// The bindings are installed on the FX thread. The later set(false) runs on the test
		// thread and its effects are read straight back, so the binding must update the buttons
		// synchronously.
		FxThread.call(() -> {
			JavaFxUtil.bindButtonToBoolean(primary, replayAvailable, JavaFxUtil.ICON_REPLAY, "Replay", replay, JavaFxUtil.ICON_START_WHITE, "Start", start);
			// The short overload gives only the look for the true state. When the condition is
			// false, the button is hidden and its handler is cleared.
			JavaFxUtil.bindButtonToBoolean(secondary, replayAvailable, JavaFxUtil.ICON_START, "Start", start);
			return null;
		});
		assertEquals("Replay", primary.getText());
		assertSame(replay, primary.getOnAction());
		assertTrue(secondary.isVisible());

		replayAvailable.set(false);
		assertEquals("Start", primary.getText());
		assertSame(start, primary.getOnAction());
		assertFalse(secondary.isVisible());
		assertNull(secondary.getOnAction());
	}

	@Test
	void selectsToggleByUserDataAndWalksAllDescendants() {
		ToggleGroup group = new ToggleGroup();
		RadioButton celsius = new RadioButton();
		celsius.setUserData("CELSIUS");
		RadioButton fahrenheit = new RadioButton();
		fahrenheit.setUserData("FAHRENHEIT");
		celsius.setToggleGroup(group);
		fahrenheit.setToggleGroup(group);
		JavaFxUtil.selectToggle(group, "FAHRENHEIT");
		assertSame(fahrenheit, group.getSelectedToggle());

		VBox root = new VBox(new HBox(celsius, new HBox(fahrenheit)));
		// The expected 4 counts the outer HBox, celsius, the inner HBox and fahrenheit, so the
		// root itself is not part of the stream.
		assertEquals(4, JavaFxUtil.newRecursiveChildrenStream(root).count());
	}

	@Test
	void colourHexKeepsTranslucency() {
		// An opaque colour gives six hex digits: the AWT colour 255, 128, 0 becomes ff8000 after
		// conversion.
		assertEquals("ff8000", JavaFxUtil.colorToHexString(JavaFxUtil.convertAwtColor(new java.awt.Color(255, 128, 0))));
		// A translucent colour gets a fourth byte: alpha 128/255 is written as 80 after the rgb
		// digits 0000ff.
		assertEquals("0000ff80", JavaFxUtil.colorToHexString(Color.rgb(0, 0, 255, 128 / 255.0)));
	}
}
