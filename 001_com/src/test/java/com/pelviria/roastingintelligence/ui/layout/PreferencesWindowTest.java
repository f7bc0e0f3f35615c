/*
 * Round-trips a filled Preferences through the preferences window controller. Each field is first
 * pushed into the controller in the order the program uses when it shows the window. The fields
 * are then read back into a new Preferences in the order it uses when it saves. The two objects
 * are compared as Jackson JSON, and the values are set away from the defaults, so a setter or
 * getter that drops or swaps a value shows up as a difference. Between the phases the controller
 * is partially disabled and enabled again.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.util.Smoothing;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.FxThread;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.util.model.Unit;

class PreferencesWindowTest {

	@Test
	void preferencesFilledInComeBackUnchanged() throws Exception {
		PreferencesWindowController c = LayoutViews.load("PreferencesWindow.fxml").getController();
		Preferences p = new Preferences();
		p.setWeightUnit(Unit.LB);
		// Both preferred units are kept side by side: they are read back below with Celsius and
		// Pascal to pick the temperature and the pressure unit.
		p.setPreferredUnit(Unit.FAHRENHEIT);
		p.setPreferredUnit(Unit.PSI);
		p.setRoastValueUnit(Unit.AGTRON_COMMERCIAL);
		p.setRoastValue2Unit(Unit.AGTRON_GOURMET);
		p.setLocale(Locale.GERMAN);
		p.setCommentingByTemp(false);
		p.setTimerType(AppModel.TimerType.MODULATION);
		p.setSoundAlarmOnEventsEnabled(true);
		p.setStopRoastingConfirmationEnabled(true);
		p.setCurvePredictionEnabled(true);
		p.setFirstCrackPredictionEnabled(true);
		p.setFlickPredictionEnabled(true);
		p.setBetweenBatchProtocolEnabled(true);
		p.setRorSmoothing(Smoothing.HIGH);
		p.setRor(30);
		p.setReplayEnabled(true);
		p.setResetGasThreshold(45);
		p.setEventAutoMarking(true);
		p.setAutoDetectionEnabled(true);
		p.setStartThreshold(-12);
		p.setEndThreshold(-7);
		p.setTime(900);
		p.setMinTemp(100);
		p.setMaxTemp(480);
		p.setMinRiseRate(-5);
		p.setMaxRiseRate(40);
		p.setReferenceCommentHistoryHidden(true);
		p.setGasCurveAsCommentsThreshold(20);
		p.setEnabledEventsPopup(new String[] { "firstCrack", "gas" });
		p.setEnabledEventsSidebar(new String[] { "colorChange" });
		p.setEnabledEventsChart(new String[] { "secondCrack", "turningPoint", "airflow" });
		// Pre-fills are read back below only by the names gas and airflow, so only those two names
		// take part in the round trip.
		p.setPreFills(Set.of("airflow"));
		p.setNumCommentsSidebar(5);
		p.setTimeLapseEnabled(true);
		p.setPrintFontSize(12);
		p.setPrintQrCodePosition(RoastLabel.QrCodePosition.TOP);
		p.setPrintLabelStyle("CARD");
		// Copies the default mapping and drops its first entry, so the mapping sent through
		// differs from the default.
		Map<String, String> mapping = new LinkedHashMap<>(p.getPrintLabelMapping());
		mapping.remove(mapping.keySet().iterator().next());
		p.setPrintLabelMapping(mapping);

		FxThread.call(() -> {
			// as JavaFxController.showPreferences
			c.reset();
			c.setTimeLapseEnabled(p.isTimeLapseEnabled());
			c.setWeightUnit(p.getWeightUnit());
			// Celsius and Pascal select which of the two preferred units set above comes back:
			// Fahrenheit here, PSI on the next line.
			c.setTemperatureUnit(p.getPreferredUnit(Unit.CELSIUS));
			c.setPressureUnit(p.getPreferredUnit(Unit.PASCAL));
			c.setRoastValueUnit(p.getRoastValueUnit());
			c.setRoastValue2Unit(p.getRoastValue2Unit());
			c.setLocale(p.getLocale());
			c.setCommentingByTempEnabled(p.isCommentingByTemp());
			c.setTimerType(p.getTimerType());
			c.setSoundAlarmOnEventsEnabled(p.isSoundAlarmOnEventsEnabled());
			c.setStopRoastingConfirmationEnabled(p.isStopRoastingConfirmationEnabled());
			c.setCurvePredictionEnabled(p.isCurvePredictionEnabled());
			c.setFirstCrackEnabled(p.isFirstCrackPredictionEnabled());
			c.setFlickPredictionEnabled(p.isFlickPredictionEnabled());
			c.setBetweenBatchProtocolEnabled(p.isBetweenBatchProtocolEnabled());
			c.setRorSmoothing(p.getRorSmoothing());
			c.setRor(p.getRor());
			c.setReplayEnabled(p.isReplayEnabled());
			c.setResetGasThreshold(p.getResetGasThreshold());
			c.setEventAutoMarkingEnabled(p.isEventAutoMarking());
			c.setAutoDetectionEnabled(p.isAutoDetectionEnabled());
			c.setStartThreshold(p.getStartThreshold());
			c.setEndThreshold(p.getEndThreshold());
			c.setChartXAxis(p.getTime());
			c.setChartYAxisMin(p.getMinTemp());
			c.setChartYAxisMax(p.getMaxTemp());
			c.setChartRorMin(p.getMinRiseRate());
			c.setChartRorMax(p.getMaxRiseRate());
			c.setReferenceCommentHistoryHidden(p.isReferenceCommentHistoryHidden());
			c.setGasCurveAsCommentsThreshold(p.getGasCurveAsCommentsThreshold());
			c.setEnabledEventsPopup(p.getEnabledEventsPopup());
			c.setEnabledEventsSidebar(p.getEnabledEventsSidebar());
			c.setEnabledEventsChart(p.getEnabledEventsChart());
			c.setPreFills(p.getPreFills());
			c.setNumCommentsSidebar(p.getNumCommentsSidebar());
			c.applyPreferences(null, p);
			c.setPrintLabelFontSize(p.getPrintFontSize());
			c.setPrintLabelQrCodePosition(p.getPrintQrCodePosition());
			c.setPrintLabelStyle(p.getPrintLabelStyle());
			c.setPrintLabelMapping(p.getPrintLabelMapping());
			// during a roast, then back in setup: no bound control may be reached
			c.setDisablePartially(true);
			c.setDisablePartially(false);
			return null;
		});
		// the label style and mapping are set on a later pulse
		Preferences read = FxThread.call(() -> {
			// as JavaFxController.savePreferences
			Preferences r = new Preferences();
			r.setLocale(c.getLocale());
			r.setPreferredUnit(c.getTemperatureUnit());
			r.setPreferredUnit(c.getPressureUnit());
			r.setWeightUnit(c.getWeightUnit());
			r.setRoastValueUnit(c.getRoastValueUnit());
			r.setRoastValue2Unit(c.getRoastValue2Unit());
			r.setCommentingByTemp(c.isCommentingByTempEnabled());
			r.setTimerType(c.getTimerType());
			r.setSoundAlarmOnEventsEnabled(c.isSoundAlarmOnEventsEnabled());
			r.setStopRoastingConfirmationEnabled(c.isStopRoastingConfirmationEnabled());
			r.setCurvePredictionEnabled(c.isCurvePredictionEnabled());
			r.setFirstCrackPredictionEnabled(c.isFirstCrackPredictionEnabled());
			r.setFlickPredictionEnabled(c.isFlickPredictionEnabled());
			r.setBetweenBatchProtocolEnabled(c.isBetweenBatchProtocolEnabled());
			r.setRorSmoothing(c.getRorSmoothing());
			r.setRor(c.getRor());
			r.setReplayEnabled(c.isReplayEnabled());
			r.setResetGasThreshold(c.getResetGasThreshold());
			r.setEventAutoMarking(c.isEventAutoMarkingEnabled());
			r.setAutoDetectionEnabled(c.isAutoDetectionEnabled());
			r.setStartThreshold(c.getStartThreshold());
			r.setEndThreshold(c.getEndThreshold());
			r.setReferenceCommentHistoryHidden(c.isReferenceCommentHistoryHidden());
			r.setGasCurveAsCommentsThreshold(c.getGasCurveAsCommentsThreshold());
			r.setEnabledEventsChart(c.getEnabledEventsChart());
			r.setEnabledEventsSidebar(c.getEnabledEventsSidebar());
			r.setEnabledEventsPopup(c.getEnabledEventsPopup());
			// Gas is not among the pre-fills and comes back false; airflow comes back true.
			r.setPreFill("gas", c.getPreFills().contains("gas"));
			r.setPreFill("airflow", c.getPreFills().contains("airflow"));
			r.setNumCommentsSidebar(c.getNumCommentsSidebar());
			r.setTimeLapseEnabled(c.getTimeLapseEnabled());
			r.setChannels(c.getChannels());
			r.setPrintFontSize(c.getPrintFontSize());
			r.setPrintQrCodePosition(c.getPrintLabelQrCodePosition());
			r.setPrintLabelStyle(c.getPrintLabelStyle());
			r.setPrintLabelMapping(c.getPrintLabelMapping());
			r.setTime(c.getChartXAxis());
			r.setMinTemp(c.getChartYAxisMin());
			r.setMaxTemp(c.getChartYAxisMax());
			r.setMinRiseRate(c.getChartRorMin());
			r.setMaxRiseRate(c.getChartRorMax());
			return r;
		});
		ObjectMapper json = new ObjectMapper();
		// Comparing the serialized text covers every property at once and shows the differing
		// field in the failure message.
		assertEquals(json.valueToTree(p).toPrettyString(), json.valueToTree(read).toPrettyString());
	}
}
