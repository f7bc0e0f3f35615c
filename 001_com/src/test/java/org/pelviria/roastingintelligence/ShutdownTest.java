/*
 * Each test starts a local RoastServer on a free port, launches the child JVM with a new home and
 * instance, reads all it prints until it exits, and then inspects the files under that home. The
 * child runs main in two passes told apart by a marker file. The first pass logs in and then
 * closes or logs out; the second pass, begun by the restart, only waits for the login by stored
 * credentials and writes down the arguments it got. A new _server is made in each run and stopped
 * after every test.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.util.Messages;

import com.pelviria.roastingintelligence.ui.JavaFxController;

import stubs.server.RoastServer;

/**
 * Closing the window and logging out. Both end the program through the shutdown hook, so each
 * runs in a child JVM ({@link #main}); the test checks what the child printed and left behind.
 */
class ShutdownTest {

    /**
     * The child: logs in (remember me), then "close" (an unsent roast waits, a restart is required) or
     * "logout"; the restarted child (the stored credentials) notes that it is logged in, with the
     * arguments it was restarted with.
     */
    public static void main(String[] args) throws Exception {
        File home = new File(System.getProperty("user.home"));
        // The instance and the server address reach the child as system properties.
        String instance = System.getProperty("org.pelviria.roastingintelligence.instance");
        URI uri = URI.create(System.getProperty("org.pelviria.roastingintelligence.uri"));
        if (new File(home, "started").exists()) { // the restart after "close": the stored credentials log in by themselves
            try {
                AppHarness app = AppHarness.start(home, instance, uri);
                AppHarness.waitUntil(() -> app.lookup(".main-panel") != null);
                Files.writeString(new File(home, "restarted").toPath(), String.join("|", args));
            } finally {
                // The restarted child exits whether or not its login succeeds; the test learns the
                // outcome only from the restarted file.
                System.exit(0);
            }
        }
        // The marker is written before the first start, so the restarted process takes the branch
        // above.
        new File(home, "started").createNewFile();
        AppHarness app = AppHarness.start(home, instance, uri);
        AppHarness.waitUntil(() -> app.lookup("#rememberMeCheckbox") != null);
        AppHarness.fx(() -> {
            ((CheckBox) app.lookup("#rememberMeCheckbox")).setSelected(true);
            return null;
        });
        app.login(AppHarness.USER, AppHarness.PASSWORD);
        // A sync time above zero means the first sync after login is done, so there is cached data
        // to save or clear.
        AppHarness.waitUntil(() -> app.lookup(".main-panel") != null && app.model().getSyncTime() > 0);
        JavaFxController controller = app.controller();
        if (args[0].equals("close")) {
            // One file in the outbox gives the count 1 that the close question is expected to
            // name.
            Files.writeString(new File(app.model().getOutboxDirectory(), "20240101_120000_000.json").toPath(), "{}");
            // Marked for restart, so the closing program starts again; the restarted pass checks
            // it got the same arguments.
            app.model().setRestartRequired(true);
            controller.close();
            AppHarness.waitUntil(() -> app.dialog() != null);
            // The question is printed with the prefix ASKED, which run looks for in the child's
            // output.
            System.out.println("ASKED " + AppHarness.fx(() -> app.dialog().getContentText()));
            app.answer(ButtonType.YES);
        } else {
            Platform.runLater(controller::logout);
            AppHarness.waitUntil(() -> app.dialog() != null);
            System.out.println("ASKED " + AppHarness.fx(() -> app.dialog().getContentText()));
            app.answer(ButtonType.OK);
        }
        // The test requires exit value 0 within 60 seconds, so the hook must end the JVM while
        // this sleep lasts.
        Thread.sleep(60000); // the hook ends the JVM
    }

    private RoastServer _server;

    @AfterEach
    void stopServer() {
        _server.stop();
    }

    private File run(String action, String asked) throws Exception {
        File home = AppHarness.newHome();
        String instance = AppHarness.newInstance();
        // Port 0 takes a free port, which getPort reports for the URI given to the child.
        _server = new RoastServer(new InetSocketAddress("127.0.0.1", 0), new File(home, "server"));
        _server.start();
        // The last argument holds two spaces, which checks that arguments reach the restarted
        // child unchanged.
        Process child = AppHarness.launch(home, instance, URI.create("http://127.0.0.1:" + _server.getPort() + "/"), ShutdownTest.class.getName(), action, "Roast  log");
        // Reading to the end of the output blocks until the child closes it, before waitFor checks
        // the exit.
        String output = new String(child.getInputStream().readAllBytes());
        assertTrue(child.waitFor(60, TimeUnit.SECONDS));
        assertEquals(0, child.exitValue(), output);
        assertTrue(output.contains("ASKED " + asked), output);
        // Data is kept per instance, and preferences.json and machine.json must exist after either
        // action.
        File dataDir = new File(home, "PelviriaRoastingIntelligence/" + instance);
        assertTrue(new File(dataDir, "preferences.json").isFile());
        assertTrue(new File(dataDir, "machine.json").isFile());
        return home;
    }

    private static String saved(File home) throws Exception {
        String saved = "";
        // Joins the text of every xml and json file outside the server directory, so the checks
        // search only what the program saved.
        for (File file : FileUtils.listFiles(home, new String[] { "xml", "json" }, true)) {
            if (!file.getPath().contains("server")) {
                saved += FileUtils.readFileToString(file, "UTF-8");
            }
        }
        return saved;
    }

    @Test
    void closeAsksForTheUnsentRoastSavesAndRestartsLoggedIn() throws Exception {
        File home = run("close", Messages.p_("An unsynchronized file is still waiting for upload!", "{0} unsynchronized files are still waiting for upload!", 1));
        assertTrue(saved(home).contains(AppHarness.USER)); // credentials remembered
        assertTrue(saved(home).contains("Demo Roaster 15")); // the cache
        // Waits up to 600 × 100 ms = 60 s for the restarted child's marker.
        for (int i = 0; i < 600 && !new File(home, "restarted").exists(); i++) {
            Thread.sleep(100);
        }
        assertTrue(new File(home, "restarted").exists());
        assertEquals("close|Roast  log", Files.readString(new File(home, "restarted").toPath())); // the arguments as given
    }

    @Test
    void logoutClearsCredentialsAndCachedData() throws Exception {
        File home = run("logout", Messages.m_("By logging out personal data like user credentials and selected machine will be cleared! Do you want to proceed?"));
        assertFalse(saved(home).contains(AppHarness.USER));
        assertFalse(saved(home).contains("Demo Roaster 15"));
        assertFalse(new File(home, "restarted").exists());
        // No lock file is left anywhere under the home.
        assertTrue(FileUtils.listFiles(home, null, true).stream().noneMatch(file -> file.getName().equals(".roastingintelligence.lock"))); // released
    }
}
