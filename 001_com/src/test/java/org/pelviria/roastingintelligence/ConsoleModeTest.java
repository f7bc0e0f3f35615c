/*
 * The test writes a demo bean-temperature channel into machine.json in a fresh home, starts a
 * RoastServer stub on a free local port, and launches the program through AppHarness with
 * "--console". It talks to the child over stdin and stdout: it waits for the command list, checks
 * that a second launch on the same instance is refused, then runs start, stop and finish. The end
 * checks are one roast file in the demo outbox and preferences.json in the data directory.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.pelviria.roastingintelligence.util.Messages;

import com.pelviria.roastingintelligence.Preferences;

import stubs.server.RoastServer;

/** Console mode, and a second instance refused, each in a child JVM as a user starts it. */
class ConsoleModeTest {

    /**
     * Returns every line read up to and including the first line that contains the text. If the
     * stream ends first, it fails and shows the whole output. It blocks on readLine, so a child
     * that hangs with stdout open stalls the test.
     */
    private static String readUntil(BufferedReader out, String text) throws Exception {
        StringBuilder seen = new StringBuilder();
        for (String line = out.readLine(); line != null; line = out.readLine()) {
            seen.append(line).append('\n');
            if (line.contains(text)) {
                return seen.toString();
            }
        }
        throw new AssertionError("No \"" + text + "\" in:\n" + seen);
    }

    @Test
    void consoleRoastLandsInTheOutboxAndASecondInstanceIsRefused() throws Exception {
        File home = AppHarness.newHome();
        String instance = AppHarness.newInstance();
        // The end of the test expects preferences.json here, so this is where the launched
        // instance keeps its data.
        File dataDir = new File(home, "PelviriaRoastingIntelligence/" + instance);
        dataDir.mkdirs();
        Channel bean = new Channel("beanTemperature");
        bean.setSourceFactory(DemoSourceFactory.class);
        bean.setVisibility(EnumSet.allOf(Channel.Visibility.class));
        Preferences preferences = new Preferences();
        preferences.setChannels(List.of(bean));
        try (Writer writer = new FileWriter(new File(dataDir, "machine.json"), StandardCharsets.UTF_8)) {
            new JsonWriter(new Version("5.2.0")).writeMachinePreferences(writer, preferences);
        }
        // Port 0 lets the system choose a free port; getPort then reports the real one for the
        // URI.
        RoastServer server = new RoastServer(new InetSocketAddress("127.0.0.1", 0), new File(home, "server"));
        server.start();
        URI uri = URI.create("http://127.0.0.1:" + server.getPort() + "/");
        Process first = AppHarness.launch(home, instance, uri, AppHarness.class.getName(), "--console");
        try (BufferedReader out = new BufferedReader(new InputStreamReader(first.getInputStream()));
                Writer in = new java.io.OutputStreamWriter(first.getOutputStream())) {
            // The command list shows that the first instance has finished starting before the
            // second one is launched against the same home and instance.
            readUntil(out, Messages.m_("Commands: start [weight], stop, finish"));

            Process second = AppHarness.launch(home, instance, uri, AppHarness.class.getName(), "--console");
            assertTrue(second.waitFor(60, TimeUnit.SECONDS));
            // A refused second instance must exit with code 1 within 60 seconds and print the
            // refusal text.
            assertEquals(1, second.exitValue());
            assertTrue(new String(second.getInputStream().readAllBytes()).contains(Messages.m_("An instance of this program is already running. Please close that first.")));

            in.write("start 10\n");
            in.flush();
            readUntil(out, Messages.m_("Roasting started, detecting the start..."));
            in.write("stop\n");
            in.flush();
            readUntil(out, "finish");
            in.write("finish\n");
            // Closing stdin after "finish" ends the command input. The child is still expected to
            // save, print its shutdown text and exit with code 0.
            in.close();
            readUntil(out, Messages.m_("Roast saved"));
            readUntil(out, Messages.m_("Shutting down"));
            assertTrue(first.waitFor(60, TimeUnit.SECONDS));
            assertEquals(0, first.exitValue());
        } finally {
            // This runs even when an assertion fails, so no child process or server outlives the
            // test.
            first.destroyForcibly();
            server.stop();
        }
        // with the demo source the program keeps its roasts in the temp dir's demo outbox
        assertEquals(1, new File(home, "roastingintelligence-demo/outbox").list().length);
        // The data directory must now hold preferences.json next to the machine.json written at
        // the start.
        assertTrue(new File(dataDir, "preferences.json").isFile());
    }
}
