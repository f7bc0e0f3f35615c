/*
 * Tests the channel configuration panel. Before a source is chosen, only the source selector is
 * visible. Choosing a source factory writes the factory class and its first probe type into the
 * channel and reports the channel once to the callback. The panel is built and driven on the FX
 * thread, while the test thread reads node visibility afterwards.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.ui.FxThread;
import com.pelviria.util.model.Unit;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javafx.scene.Node;
import javafx.scene.control.ComboBox;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;

class ChannelConfigurationPanelTest {

	/** A thermocouple interface with four inputs and two probe types. */
	static class FakeFactory implements MeasurementSourceFactory {
		@Override public void setup(Set<SourceParameter> parameters) { }
		@Override public Collection<String> getSetupWarnings() { return List.of(); }
		@Override public Set<SourceParameter> getParameters() { return Set.of(); }
		/**
		 * Four channels and the probe types K and J. The test expects K, the first type, to become
		 * the channel's probe type.
		 */
		@Override public int getChannelCount() { return 4; }
		@Override public String[] getTypes() { return new String[] { "K", "J" }; }
		@Override public Unit getUnit(String measurement) { return Unit.CELSIUS; }
		@Override public String getAlias(String measurement) { return measurement; }
		/**
		 * No source is ever created, because the panel only needs the factory's description.
		 */
		@Override public MeasurementSource createSource() { return null; }
	}

	@BeforeAll
	static void startToolkit() {
		FxThread.start();
	}

	@SuppressWarnings("unchecked")
	@Test
	void choosingSourceReportsChannel() throws Exception {
		List<Channel> reported = new ArrayList<>();
		Channel channel = new Channel("beanTemperature");
		FakeFactory factory = new FakeFactory();
		ChannelConfigurationPanel panel = FxThread.call(() -> {
			ChannelConfigurationPanel p = new ChannelConfigurationPanel(reported::add);
			// The map is keyed by factory class and gives this factory an empty parameter set.
			p.init(channel, List.of(factory), Map.of(FakeFactory.class, Set.of()));
			return p;
		});
		// init alone must not report the channel; only choosing a source does.
		assertTrue(reported.isEmpty());
		// The node is looked up once and kept, so the later visibility check reads the same node
		// after the selection.
		Node indexComboBox = panel.lookup("#indexComboBox");
		// Without a source only the source row shows.
		assertFalse(indexComboBox.isVisible());
		assertTrue(panel.lookup("#sourceComboBox").isVisible());

		FxThread.call(() -> {
			((ComboBox<MeasurementSourceFactory>) panel.lookup("#sourceComboBox")).getSelectionModel().select(factory);
			return null;
		});
		assertEquals(1, reported.size());
		assertSame(channel, reported.get(0));
		// The channel stores the factory class, not the factory instance.
		assertEquals(FakeFactory.class, channel.getSourceFactory());
		assertEquals("K", channel.getProbeType());
		assertTrue(indexComboBox.isVisible());
		// A temperature channel shows its offset and RoR rows.
		assertTrue(panel.lookup("#offsetEditor").isVisible());
	}
}
