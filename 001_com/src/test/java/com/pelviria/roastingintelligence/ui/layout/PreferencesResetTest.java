/*
 * Drives the preferences controller on the FX thread and reads the reset buttons and the
 * changed-axes label from the FXML namespace. A recording print function stands in for printing:
 * it stores the model and roast that the preview passes it. The assertions check those only after
 * the FX calls have returned.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Roast;

import com.pelviria.roastingintelligence.ui.FxThread;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.util.model.Unit;

/**
 * Resetting the detection thresholds and the chart axes brings back the defaults and
 * disables the reset buttons; the label layout resets and its preview prints the unsaved settings.
 */
class PreferencesResetTest {

	@Test
	void resetsRestoreDefaultsAndPreviewShowsTheEditedLabel() throws Exception {
		FXMLLoader loader = LayoutViews.load("PreferencesWindow.fxml");
		PreferencesWindowController c = loader.getController();
		Button thresholdReset = (Button) loader.getNamespace().get("resetThresholdButton");
		Button axesReset = (Button) loader.getNamespace().get("chartAxesResetButton");
		List<Object[]> printed = new ArrayList<>();
		FxThread.call(() -> {
			c.setAutoDetectionEnabled(true);
			// Both thresholds differ from the defaults, so the reset button is enabled.
			c.setStartThreshold(-12);
			c.setEndThreshold(-7);
			assertFalse(thresholdReset.isDisabled());
			c.resetThresholds();
			// The defaults are -10 and -5; once the values equal them, the reset button is
			// disabled again.
			assertEquals(-10, c.getStartThreshold());
			assertEquals(-5, c.getEndThreshold());
			assertTrue(thresholdReset.isDisabled());

			c.setChartXAxis(600);
			c.setChartYAxisMin(80);
			c.setChartRorMax(30);
			assertFalse(axesReset.isDisabled());
			c.resetChartAxes();
			// Axis defaults in Celsius: x axis 1020, temperature 45 to 275, rate of rise 0 to 56.
			assertEquals(List.of(1020L, 45, 275, 0, 56), List.of(c.getChartXAxis(), c.getChartYAxisMin(), c.getChartYAxisMax(), c.getChartRorMin(), c.getChartRorMax()));
			assertTrue(axesReset.isDisabled());
			assertTrue(((Label) loader.getNamespace().get("chartAxesChangedLabel")).isVisible());
			// the defaults converted to Fahrenheit are still the defaults
			c.setTemperatureUnit(Unit.FAHRENHEIT);
			// Temperatures convert with offset: 45 × 9/5 + 32 = 113 and 275 gives 527.
			// Rate-of-rise limits are differences without offset: 56 × 9/5 = 100.8, rounded to
			// 101, and 0 stays 0.
			assertEquals(List.of(113, 527, 0, 101), List.of(c.getChartYAxisMin(), c.getChartYAxisMax(), c.getChartRorMin(), c.getChartRorMax()));
			assertTrue(axesReset.isDisabled());
			assertTrue(thresholdReset.isDisabled());

			Map<String, String> mapping = new LinkedHashMap<>(Defaults.PRINT_LABEL_MAPPING);
			// Dropping the first default entry makes the mapping differ, so the reset has
			// something to restore.
			mapping.remove(mapping.keySet().iterator().next());
			c.setPrintLabelMapping(mapping);
			return null;
		});
		FxThread.call(() -> {
			c.setPrintLabelFontSize(12);
			c.setPrintLabelQrCodePosition(RoastLabel.QrCodePosition.TOP);
			c.setPrintFunction((model, roast) -> printed.add(new Object[] { model, roast }));
			c.printLabelPreview();
			// The reset comes after the preview, so the recorded model must hold the edited
			// settings, not the defaults.
			c.resetPrintLabel();
			return null;
		});
		assertEquals(Defaults.PRINT_LABEL_MAPPING, FxThread.call(c::getPrintLabelMapping));
		AppModel model = (AppModel) printed.get(0)[0];
		assertEquals(12, model.getPreferences().getPrintFontSize());
		assertEquals(RoastLabel.QrCodePosition.TOP, model.getPreferences().getPrintQrCodePosition());
		// One entry fewer than the defaults shows the preview used the edited mapping, not the
		// saved one.
		assertEquals(Defaults.PRINT_LABEL_MAPPING.size() - 1, model.getPreferences().getPrintLabelMapping().size());
		// The preview roast carries the model's lot with id 1.
		assertEquals(model.getLots().get(1L), ((Roast) printed.get(0)[1]).getLot());
	}
}
