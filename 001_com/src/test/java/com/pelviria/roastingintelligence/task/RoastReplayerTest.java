/*
 * Checks that a replayer copies values from a reference roast's curve to a control channel, one
 * value per run, according to how long the live roast has been going. The test builds a live
 * roasting model through RoastingManager, a reference roast with a three-point gas curve, and a
 * Recorder that stands in for the device. It simulates elapsed time by moving the roast start
 * backwards with forceStart, then calls run directly. Runnable::run is passed as the last
 * argument, so any task handed to it runs at once on the test thread.
 */
package com.pelviria.roastingintelligence.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.NanoTime;

import com.pelviria.util.model.Unit;

class RoastReplayerTest {

    /** Records the written values. */
    static class Recorder implements MeasurementReaderWriter {
        /**
         * Each write is kept as "channel=value", so one assertion checks the channel name, the
         * value and their order together.
         */
        final List<String> written = new ArrayList<>();
        public void setValue(String measurement, double value) { written.add(measurement + "=" + value); }
        public Number getMinValue(String measurement) { return 0; }
        public Number getMaxValue(String measurement) { return 100; }
        /**
         * Only gasControl is configured, and a range of 0 to 100 is reported for any measurement.
         */
        public Collection<String> getConfiguredChannels() { return List.of("gasControl"); }
        public boolean supportsAutoMode(String measurement) { return false; }
        public boolean isReady() { return true; }
        public Map<String, Double> getValues() { return Map.of(); }
        public Double getValue(String channelName) { return null; }
        public void configure(Collection<Channel> channels) { }
        public MeasurementSourceFactory getFactory() { return null; }
    }

    @Test
    void writesTheReplayValuesInOrder() throws Exception {
        final AppModel appModel = new AppModel(new Version("99.0"));
        final RoastingManager manager = new RoastingManager();
        final RoastingModel model = manager.startRoasting(appModel,
                new MeasurementHub(manager, appModel, Set.of(), source -> { }), 10.0, null);
        final Roast reference = new Roast();
        final Curve gas = new Curve(Unit.PERCENT);
        gas.put(0L, 50.0);
        gas.put(2000L, 60.0);
        gas.put(4000L, 70.0);
        reference.getCurves().put("gas", gas);
        final Recorder recorder = new Recorder();
        final RoastReplayer replayer = new RoastReplayer("gas", "gasControl", recorder, model, reference, Runnable::run);

        // A start 2500 ms ago is expected to produce 60.0, the value of the 2000 ms point.
        // Interpolating towards the 4000 ms point would give 62.5 instead, so the replayer takes
        // the last point at or before the elapsed time.
        manager.forceStart(model, new Date(NanoTime.currentTimeMillis() - 2500));
        replayer.run();
        // While paused, run must write nothing: the expected list has no entry between the two
        // unpaused runs.
        replayer.setPaused(true);
        replayer.run();
        replayer.setPaused(false);
        // A start 4500 ms ago puts the elapsed time past the last point at 4000 ms, whose value
        // 70.0 is the second expected write.
        manager.forceStart(model, new Date(NanoTime.currentTimeMillis() - 4500));
        replayer.run();

        assertEquals(List.of("gasControl=60.0", "gasControl=70.0"), recorder.written);
    }
}
