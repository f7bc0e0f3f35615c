/*
 * Checks on the FX thread that the time editor shows a millisecond value as minutes and seconds,
 * and that it reads typed text back into milliseconds.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.roastingintelligence.ui.FxThread;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class TimeEditorTest {

	@BeforeAll
	static void startToolkit() {
		FxThread.start();
	}

	@Test
	void showsAndParsesMinutesAndSeconds() throws Exception {
		TimeEditor editor = FxThread.call(TimeEditor::new);
		assertEquals("17:00", FxThread.call(() -> {
			// 1020 × 1000 ms is 1020 s, which is 17 whole minutes, so the field shows 17:00.
			editor.setValue(1020 * 1000L);
			return editor.getInput().getText();
		}));
		assertEquals(65000L, FxThread.call(() -> {
			// Typed text is read back as minutes and seconds: 1 min 5 s is 65 s, so the value
			// becomes 65,000 ms.
			editor.getInput().setText("1:05");
			return editor.getValue();
		}));
		// seconds of 60 or more are no time: the value stays
		assertEquals(65000L, FxThread.call(() -> {
			editor.getInput().setText("1:75");
			return editor.getValue();
		}));
	}
}
