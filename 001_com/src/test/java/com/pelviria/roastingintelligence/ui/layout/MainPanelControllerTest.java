/*
 * Loads the main panel's FXML and checks its controller on the FX thread. It covers sliding the
 * side panel per content, building lot components from chosen lot ids, falling back to the
 * current-user worker entry, ordering the production list, showing the live channel value in the
 * preferred unit, and parsing finish times. Each test loads its own view, so no panel state
 * carries from one test to the next.
 */
package com.pelviria.roastingintelligence.ui.layout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.util.Date;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.fxml.FXMLLoader;
import javafx.scene.control.Label;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.Version;

import com.pelviria.roastingintelligence.ui.FxThread;
import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.util.model.Unit;

class MainPanelControllerTest {

	@Test
	void slidingPanelSlidesInOnlyForTheShownContent() throws Exception {
		MainPanelController main = LayoutViews.load("MainPanel.fxml").getController();
		FxThread.call(() -> {
			// The panel starts out; toggling with a content that is not yet shown keeps it out and
			// only switches the visible content.
			assertTrue(main.isSlidingPanelOut());
			main.toggleSlidingPanel(main.getCommentsSlidingPanel());
			assertTrue(main.isSlidingPanelOut());
			assertTrue(main.getCommentsSlidingPanel().isVisible());
			assertFalse(main.getProductionPanel().isVisible());
			// Toggling again with the content already shown slides the panel in, which moves it to
			// a negative translateX.
			main.toggleSlidingPanel(main.getCommentsSlidingPanel());
			assertTrue(main.getSlidingPanel().getTranslateX() < 0);
			// Toggling another content while slid in brings the panel out again with that content
			// visible.
			main.toggleSlidingPanel(main.getProductionPanel());
			assertTrue(main.isSlidingPanelOut());
			assertTrue(main.getProductionPanel().isVisible());
			return null;
		});
	}

	@Test
	void lotComponentsNeedEveryChoiceAndShareTheWeight() throws Exception {
		MainPanelController main = LayoutViews.load("MainPanel.fxml").getController();
		AppModel model = new AppModel(new Version("99.0"));
		Map<Long, Lot> lots = new LinkedHashMap<>();
		lots.put(1L, new Lot(1L, "Brazil"));
		lots.put(2L, new Lot(2L, "Kenya"));
		model.setLots(lots);
		FxThread.call(() -> {
			// Only one of two slots has a lot (the second id is null): the first lot is selected,
			// but no components are built until every slot is chosen.
			main.resetLots(model, new Long[] { 2L, null });
			assertEquals(lots.get(2L), main.getSelectedLots()[0]);
			assertTrue(main.getLotComponents().isEmpty());
			// Two different lots share the weight equally, 0.5 each; stripTrailingZeros lets a
			// value like 0.50 equal 0.5, since BigDecimal.equals compares scale too.
			main.resetLots(model, new Long[] { 2L, 1L });
			assertEquals(new BigDecimal("0.5"), main.getLotComponents().get(lots.get(1L)).stripTrailingZeros());
			// The same lot in both slots ends as one component holding the whole weight, 1.
			main.resetLots(model, new Long[] { 2L, 2L });
			assertEquals(BigDecimal.ONE, main.getLotComponents().get(lots.get(2L)).stripTrailingZeros());
			return null;
		});
	}

	@Test
	void workerSelectionFallsBackToTheCurrentUser() throws Exception {
		MainPanelController main = LayoutViews.load("MainPanel.fxml").getController();
		FxThread.call(() -> {
			// A worker found in the list is selected as is.
			main.populateWorkerSelection(List.of("Bob"), "Bob");
			assertEquals("Bob", main.workerProperty().getValue());
			// A worker missing from the list falls back to the shared CURRENT_USER_SELECTION
			// entry; assertSame checks it is that very instance.
			main.populateWorkerSelection(List.of("Bob"), "Eve");
			assertSame(MainPanelController.CURRENT_USER_SELECTION, main.workerProperty().getValue());
			return null;
		});
	}

	@Test
	void scheduledRoastsByDateComeBeforeTheCompletedOnes() throws Exception {
		MainPanelController main = LayoutViews.load("MainPanel.fxml").getController();
		Scheduled later = new Scheduled();
		later.setDate(new Date(2000));
		Scheduled sooner = new Scheduled();
		sooner.setDate(new Date(1000));
		Roast roast = new Roast();
		FxThread.call(() -> {
			// Completed roasts are set first and scheduled ones second, yet the list ends with the
			// scheduled roasts sorted by date (1000 ms before 2000 ms) and then the completed
			// roast.
			main.populateProductionPanel(List.of(roast));
			main.populateProductionPanel(List.of(later, sooner), new JavaFxApplicationState());
			assertEquals(List.of(sooner, later, roast), main.getProductionList().getItems());
			return null;
		});
	}

	@Test
	void channelLabelsShowTheLatestLiveValueInThePreferredUnit() throws Exception {
		FXMLLoader loader = LayoutViews.load("MainPanel.fxml");
		MainPanelController main = loader.getController();
		AppModel model = new AppModel(new Version("99.0"));
		Channel bean = new Channel("beanTemperature");
		// Only the bean channel is visible in the status area, and the exhaust channel is
		// chart-only, so exactly one status label is expected.
		bean.setSourceFactory(DemoSourceFactory.class);
		bean.setVisibility(EnumSet.of(Channel.Visibility.STATUS));
		Channel exhaust = new Channel("exhaustTemperature");
		exhaust.setSourceFactory(DemoSourceFactory.class);
		exhaust.setVisibility(EnumSet.of(Channel.Visibility.CHART));
		model.getPreferences().setChannels(List.of(bean, exhaust));
		model.getPreferences().setPreferredUnit(Unit.FAHRENHEIT);
		MeasurementHub hub = new MeasurementHub(new RoastingManager(), model, Set.of(new DemoSourceFactory()), source -> { });
		// The curve gets two values; the later one, 100 at 2000 ms, is the latest and the one
		// expected on the label.
		hub.getCurveModel(bean).getValues().put(1000L, 90.0);
		hub.getCurveModel(bean).getValues().put(2000L, 100.0);
		main.settingsChanged(model);
		String shown = FxThread.call(() -> {
			main.updateStatusPanels(hub);
			assertEquals(1, main.getChannelStatusPanel().getChildren().size());
			return ((Label) main.getChannelStatusPanel().lookup(".channel-status-label__value")).getText();
		});
		// 100 °C in Fahrenheit is 100 × 9/5 + 32 = 212; startsWith leaves room for decimals or a
		// unit after the number.
		assertTrue(shown.startsWith("212"), shown);
	}

	@Test
	void finishTimesAreMinutesAndSeconds() {
		FinishPanel.TimeConverter converter = new FinishPanel.TimeConverter();
		// Surrounding spaces are ignored: 12 min 34 s is 754 s, so 754,000 ms.
		assertEquals(754000L, converter.fromString(" 12:34 "));
		// A leading minus makes the whole value negative, 30 s gives -30,000 ms, and printing pads
		// the minutes to two digits.
		assertEquals(-30000L, converter.fromString("-0:30"));
		assertEquals("-00:30", converter.toString(-30000L));
		// Empty text yields null rather than zero.
		assertNull(converter.fromString(""));
		// A decimal number without a colon is rejected instead of being read as minutes.
		assertThrows(IllegalArgumentException.class, () -> converter.fromString("12.5"));
	}
}
