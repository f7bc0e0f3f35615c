/*
 * Tests the control slider that writes a set point to a device channel. Value changes reach the
 * device only after a pause of about a second, and only as the last value. Switching auto mode on
 * writes -1. Values coming from the device update the slider and auto mode without being written
 * back. FakeControl puts each write into a blocking queue, so the test thread can wait for writes
 * with a timeout.
 */
package com.pelviria.roastingintelligence.ui.components;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.ui.FxThread;
import com.pelviria.util.model.Unit;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

class ControlSliderTest {

	/** A gas control from 0 to 100 % that records what is written to it. */
	static class FakeControl implements MeasurementReaderWriter {
		/**
		 * A blocking queue, because the writes may come from another thread. poll with a timeout
		 * waits for them, or returns null when nothing arrives.
		 */
		final BlockingQueue<Double> written = new LinkedBlockingQueue<>();

		@Override public Number getMinValue(String measurement) { return 0; }
		@Override public Number getMaxValue(String measurement) { return 100; }
		@Override public void setValue(String measurement, double value) { written.add(value); }
		@Override public Collection<String> getConfiguredChannels() { return List.of("gasControl"); }
		/**
		 * The device supports auto mode; the tests also enable it on the slider through
		 * autoModePossibleProperty.
		 */
		@Override public boolean supportsAutoMode(String measurement) { return true; }
		@Override public boolean isReady() { return true; }
		@Override public Map<String, Double> getValues() { return Map.of(); }
		@Override public Double getValue(String channelName) { return null; }
		@Override public void configure(Collection<Channel> channels) { }
		@Override public MeasurementSourceFactory getFactory() { return null; }
	}

	@BeforeAll
	static void startToolkit() {
		FxThread.start();
	}

	@Test
	void writesLastValueAfterDelayAndMinusOneInAutoMode() throws Exception {
		FakeControl control = new FakeControl();
		ControlSlider slider = FxThread.call(() -> {
			ControlSlider s = new ControlSlider();
			s.setSource(control, "gasControl", Unit.PERCENT);
			s.autoModePossibleProperty().set(true);
			// Two steps from 0 give the values 1 and 2, which are expected to reach the device as
			// a single write of 2.0.
			s.inc();
			s.inc();
			return s;
		});
		// Nothing is written before the one-second pause, then only the last value.
		assertNull(control.written.poll(500, TimeUnit.MILLISECONDS));
		// Allows up to three seconds for the delayed write of the last value, 2.0, which the
		// slider shows as 2%.
		assertEquals(2.0, control.written.poll(3, TimeUnit.SECONDS));
		assertEquals("2%", FxThread.call(slider::getValueAsString));

		FxThread.call(() -> {
			((ToggleSwitch) slider.lookup(".toggle-switch")).setOn(true);
			return null;
		});
		// Turning the toggle switch on writes -1 to the device.
		assertEquals(-1.0, control.written.poll(3, TimeUnit.SECONDS));
		assertTrue(FxThread.call(slider::isInAutoMode));
	}

	@Test
	void deviceValueSwitchesAutoModeWithoutWriting() throws Exception {
		FakeControl control = new FakeControl();
		ControlSlider slider = FxThread.call(() -> {
			ControlSlider s = new ControlSlider();
			s.setSource(control, "gasControl", Unit.PERCENT);
			s.autoModePossibleProperty().set(true);
			// A device value of -1 puts the slider into auto mode.
			s.processControlValue(new Measure(-1, Unit.PERCENT));
			return s;
		});
		assertTrue(FxThread.call(slider::isInAutoMode));
		// A device value ends auto mode, the next one moves the slider; neither is written back.
		FxThread.call(() -> {
			slider.processControlValue(new Measure(40, Unit.PERCENT));
			slider.processControlValue(new Measure(40, Unit.PERCENT));
			return null;
		});
		assertFalse(FxThread.call(slider::isInAutoMode));
		assertEquals("40%", FxThread.call(slider::getValueAsString));
		// Waiting 1.5 s, longer than the write pause, shows that device values are never echoed
		// back to the device.
		assertNull(control.written.poll(1500, TimeUnit.MILLISECONDS));
	}
}
