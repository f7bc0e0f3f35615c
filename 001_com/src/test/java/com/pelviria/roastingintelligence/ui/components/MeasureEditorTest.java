/*
 * Checks how the measure editor handles a unit switch and typed text. When coupled, a value is
 * converted from Celsius to Fahrenheit either as a difference or as an absolute temperature; an
 * uncoupled value keeps its number. Invalid text leaves the last valid value in place.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.pelviria.roastingintelligence.ui.FxThread;
import com.pelviria.util.model.Unit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MeasureEditorTest {

	@BeforeAll
	static void startToolkit() {
		FxThread.start();
	}

	private static String switchToFahrenheit(Boolean relative, double celsius) throws Exception {
		return FxThread.call(() -> {
			MeasureEditor editor = new MeasureEditor();
			if (relative != null) {
				editor.enableUnitValueCoupling(relative);
			}
			editor.unitProperty().set(Unit.CELSIUS);
			editor.setValue(celsius);
			editor.unitProperty().set(Unit.FAHRENHEIT);
			return editor.getInput().getText();
		});
	}

	@Test
	void convertsDifferenceOrAbsoluteValueOnlyWhenCoupled() throws Exception {
		// As a difference, 5 °C is 5 × 9/5 = 9 °F. As an absolute value, 45 °C is 45 × 9/5 + 32 =
		// 113 °F. With null, coupling stays off, so 5 stays 5.
		assertEquals("9", switchToFahrenheit(true, 5));
		assertEquals("113", switchToFahrenheit(false, 45));
		assertEquals("5", switchToFahrenheit(null, 5));
	}

	@Test
	void typedTextSetsValueAndInvalidTextIsRejected() throws Exception {
		double value = FxThread.call(() -> {
			MeasureEditor editor = new MeasureEditor();
			// A comma decimal is accepted: 12,5 becomes 12.5, and the later x does not overwrite
			// it.
			editor.getInput().setText("12,5");
			editor.getInput().replaceText(0, editor.getInput().getLength(), "x");
			return editor.getValue().doubleValue();
		});
		assertEquals(12.5, value);
	}
}
