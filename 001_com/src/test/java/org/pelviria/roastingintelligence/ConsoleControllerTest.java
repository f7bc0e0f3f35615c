package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.remote.ReadOnlyConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.FilePersister;

class ConsoleControllerTest {

    @TempDir
    Path _dir;

    @Test
    void typedRoastLandsInOutboxAndEndOfInputCloses() throws Throwable {
        final AppModel appModel = new AppModel(new Version("99.0"));
        final Channel bean = new Channel("beanTemperature");
        bean.setSourceFactory(DemoSourceFactory.class);
        appModel.getPreferences().setChannels(new ArrayList<>(List.of(bean)));
        final RoastingManager manager = new RoastingManager();
        manager.setRoastPersister(new FilePersister(new Version("99.0"), _dir.resolve("outbox").toFile(), _dir.resolve("sent").toFile()));
        final DemoSourceFactory factory = new DemoSourceFactory();
        RoastingIntelligenceApp.registerService(RoastingManager.class, manager);
        RoastingIntelligenceApp.registerService(MeasurementSourceFactory.class, factory);
        final InputStream in = System.in;
        final PrintStream out = System.out;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setIn(new ByteArrayInputStream("start 10\nstop\nfinish\n".getBytes(StandardCharsets.UTF_8)));
            System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
            final ConsoleController controller = new ConsoleController(appModel,
                    new ReadOnlyConnection(new Version("99.0"), appModel.getUri()));
            manager.listeners().add(controller);
            final AtomicBoolean hookRun = new AtomicBoolean();
            controller.setShutdownHook(() -> hookRun.set(true));
            controller.start(List.of("Check the probes"));
            assertTrue(hookRun.get());
        } finally {
            System.setIn(in);
            System.setOut(out);
            RoastingIntelligenceApp.retrieveService(RoastingManager.class).remove(manager);
            RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class).remove(factory);
        }
        final File[] files = _dir.resolve("outbox").toFile().listFiles();
        assertEquals(1, files.length);
        final String text = printed.toString(StandardCharsets.UTF_8);
        assertTrue(text.contains("[WARN] Check the probes"), text);
        assertTrue(text.contains("Roast saved"), text);
    }
}
