/*
 * Drives a RoastingManager through whole roasts with one demo bean-temperature channel, a
 * FilePersister writing under a per-test temporary directory and a listener that records each
 * lifecycle event as a word in _events. setUp builds the app model, the manager, the persister and
 * the MeasurementHub before every test. The tests then start a roast, let the hub read, and force,
 * stop, abort or finalize it, checking the event order, the outbox files and the model's values.
 * Detection is tested apart from the hub by feeding a synthetic curve straight into the model with
 * put.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.FilePersister;

import com.pelviria.util.model.Unit;

class RoastingManagerTest {

    /**
     * JUnit makes a new directory for each test, and the outbox and sent folders live under it, so
     * every test starts with no roast files.
     */
    @TempDir
    Path _dir;

    /**
     * Filled by both the lifecycle listener and the hub's status callback, so
     * finalizedDemoRoastEndsInOutbox can assert one combined order.
     */
    private final List<String> _events = new ArrayList<>();
    private AppModel _appModel;
    private RoastingManager _manager;
    private FilePersister _persister;
    private MeasurementHub _hub;
    private Channel _bean;

    @BeforeEach
    void setUp() throws Exception {
        _appModel = new AppModel(new Version("99.0"));
        _bean = new Channel("beanTemperature");
        _bean.setSourceFactory(DemoSourceFactory.class);
        _bean.setVisibility(EnumSet.of(Channel.Visibility.CHART, Channel.Visibility.STATUS));
        _appModel.getPreferences().setChannels(new ArrayList<>(List.of(_bean)));
        _appModel.getPreferences().setAutoDetectionEnabled(true);
        _manager = new RoastingManager();
        _persister = new FilePersister(new Version("99.0"), _dir.resolve("outbox").toFile(), _dir.resolve("sent").toFile());
        _manager.setRoastPersister(_persister);
        _manager.addRoastingListener(new RoastingListener() {
            public void roastingStarted(RoastingModel m) { _events.add("started"); }
            public void roastingForced(RoastingModel m) { _events.add("forced"); }
            public void roastingAborted(RoastingModel m) { _events.add("aborted"); }
            public void roastingStopped(RoastingModel m) { _events.add("stopped"); }
            public void roastingFinalized(RoastingModel m) { _events.add("finalized"); }
        });
        AppHarness.demoRoast(new File(System.getProperty("user.home")));
        final DemoSourceFactory demo = new DemoSourceFactory();
        demo.setup(Set.of());
        // The status callback writes "status" into the same list as the lifecycle events; the
        // expected sequence in finalizedDemoRoastEndsInOutbox holds exactly one, right after
        // "started".
        _hub = new MeasurementHub(_manager, _appModel, Set.of(demo), source -> _events.add("status"));
    }

    private File[] outbox() {
        // listFiles returns null while the outbox directory does not exist yet, so the helper
        // returns an empty array and length checks still work.
        final File[] files = _dir.resolve("outbox").toFile().listFiles();
        return files != null ? files : new File[0];
    }

    @Test
    void finalizedDemoRoastEndsInOutbox() throws Exception {
        final RoastingModel model = _manager.startRoasting(_appModel, _hub, 10.0, null);
        // Only a model registered with the hub receives the measurements that read delivers.
        _hub.addModel(model);
        _hub.read();
        // The start is forced at the model's initial date between two reads; each manager call
        // here matches one listener event in the expected list.
        _manager.forceStart(model, model.getInitialDate());
        _hub.read();
        _manager.stopRoasting(model);
        _manager.finalizeRoasting(model, 8.5, "notes");

        assertEquals(List.of("started", "status", "forced", "stopped", "finalized"), _events);
        assertEquals(1, outbox().length);
        // The single outbox file is read back through the same persister to check that the curve
        // and both weights survived finalization.
        final Roast roast = _persister.read(outbox()[0]);
        assertFalse(roast.getCurves().get("beanTemperature").isEmpty());
        assertEquals(8.5, roast.getEndWeight().getAmount());
        assertEquals(10.0, roast.getStartWeight().getAmount());
    }

    @Test
    void maxStartWeightIsTheMachinesCapacityInTheWeightUnit() {
        final RoastingModel model = _manager.startRoasting(_appModel, _hub, 10.0, null);
        // No machine is selected yet, so there is no capacity and the maximum is null.
        assertEquals(null, model.getMaxStartWeight());
        final Machine machine = new Machine(1L, "", "", "Roaster 15", null);
        machine.setCapacity(new Measure(15, Unit.KG));
        _appModel.setMachines(Map.of(1L, machine));
        _appModel.setSelectedMachine(machine);
        _appModel.getPreferences().setWeightUnit(Unit.LB);
        // The same model now reports a value, so the maximum is worked out from the app model on
        // each call: 15 kg is about 15 × 2.2046 = 33.07 lb in the chosen unit.
        assertEquals(33.07, model.getMaxStartWeight(), 0.01);
        // The roast is aborted, so this test leaves no file behind.
        _manager.abortRoasting(model);
    }

    @Test
    void abortLeavesNoFile() {
        final RoastingModel model = _manager.startRoasting(_appModel, _hub, 10.0, null);
        _hub.addModel(model);
        _hub.read();
        _manager.abortRoasting(model);
        assertEquals(0, outbox().length);
        assertTrue(_events.contains("aborted"));
    }

    @Test
    void detectsStartTurningPointAndEnd() {
        _appModel.getPreferences().setStartThreshold(-5);
        _appModel.getPreferences().setEndThreshold(-10);
        final List<String> detected = new ArrayList<>();
        final RoastingModel model = _manager.startRoasting(_appModel, _hub, 10.0, new RoastingAnalyzerListener() {
            public void startDetected(RoastingModel m, Date d) {
                // Detected dates are logged as milliseconds after the initial date, which makes
                // the expected strings independent of the clock.
                detected.add("start " + (d.getTime() - m.getInitialDate().getTime()));
                // Forcing the start at the detected date is what moves the start date and the
                // curve offsets asserted at the end.
                _manager.forceStart(m, d);
            }
            public void truningPointDetected(RoastingModel m, Date d) {
                detected.add("tp " + (d.getTime() - m.getInitialDate().getTime()));
            }
            public void endDetected(RoastingModel m, Date d) {
                detected.add("end " + (d.getTime() - m.getInitialDate().getTime()));
            }
        });
        // Every sample time is an offset from this base, one sample per second from 0 to 135 s.
        final long base = model.getInitialDate().getTime();
        // preheated probe, charge at 20 s (drop to 100 at 30 s), then a rise of 1 °C/s up to 200
        // at 130 s and the discharge
        for (int s = 0; s <= 135; s++) {
            // Worked values: s = 25 gives 200 - 50 = 150, s = 30 gives 100 (the minimum), s = 31
            // gives 101, s = 130 gives 200, and every s after 130 gives 150, the drop after the
            // peak.
            final double value = s <= 20 ? 200 : s <= 30 ? 200 - (s - 20) * 10 : s <= 130 ? 100 + (s - 30) : 150;
            model.put(_bean, new Date(base + s * 1000L), value);
        }
        assertEquals(List.of("start 20000", "tp 30000", "end 130000"), detected);
        assertEquals(base + 20000, model.getStartDate().getTime());
        // After the forced start at 20 s, curve keys count from the start date, so the sample at 0
        // s sits at -20000 ms.
        assertEquals(-20000L, (long) model.getCurves().get("beanTemperature").getValues().firstKey());
    }
}
