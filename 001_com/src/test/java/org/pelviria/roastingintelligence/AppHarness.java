package org.pelviria.roastingintelligence;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import com.pelviria.roastingintelligence.ui.FxThread;
import com.pelviria.roastingintelligence.ui.JavaFxController;

import stubs.device.PlcSimulator;
import stubs.server.RoastServer;

/**
 * Starts the program in-process the way a user does, against the web-service stand-in, for tests.
 * <pre>
 * try (AppHarness app = AppHarness.start()) {        // stand-in on a free 127.0.0.1 port, fresh home
 *     app.login(AppHarness.USER, AppHarness.PASSWORD); // fills the login window, fires Login
 *     app.waitUntil(() -> app.lookup(".main-panel") != null);
 *     JavaFxController controller = app.controller();
 *     app.fx(() -> controller.someFxCall());         // code on the FX thread, waits for its result
 * }
 * </pre>
 * Each start uses a temp {@code user.home} (under the tests' own home) and a fresh instance name, so
 * it has its own data dir ({@link #dataDir()}) and settings node; {@link #restart()} starts again
 * with the same home, instance and stand-in. {@link #close()} stops the program WITHOUT its shutdown
 * hook (which ends the JVM); paths that end the program (window close, logout, second instance,
 * console mode) are tested in a child JVM: {@link #launch} runs the App there, or a test's own main
 * that uses {@link #start(File, String, URI)} against the parent's stand-in.
 */
public final class AppHarness implements AutoCloseable {

    public static final String USER = "roaster@example.com";
    public static final String PASSWORD = "roast";
    private static final AtomicInteger COUNT = new AtomicInteger();

    private final File _home;
    private final String _instance;
    private final URI _uri;
    private RoastServer _server;
    private boolean _stopped;
    private final File _serverDir;
    private final String _oldHome = System.getProperty("user.home");
    private final Locale _oldLocale = Locale.getDefault();
    private RoastingIntelligenceApp _app;
    private Stage _stage;

    private AppHarness(File home, String instance, URI uri, RoastServer server, File serverDir) {
        _home = home;
        _instance = instance;
        _uri = uri;
        _server = server;
        _serverDir = serverDir;
    }

    /** Starts a stand-in (seeded, in a temp folder) and the program with a fresh home and instance. */
    public static AppHarness start() throws Exception {
        return start((String) null);
    }

    /** Like {@link #start()}, with the given preferences.json (or none) in the data dir before the program starts. */
    public static AppHarness start(String preferences) throws Exception {
        File base = newHome();
        File serverDir = new File(base, "server");
        RoastServer server = new RoastServer(new InetSocketAddress("127.0.0.1", 0), serverDir);
        server.start();
        AppHarness harness = new AppHarness(base, newInstance(), URI.create("http://127.0.0.1:" + server.getPort() + "/"), server, serverDir);
        if (preferences != null) {
            harness.dataDir().mkdirs();
            Files.writeString(new File(harness.dataDir(), "preferences.json").toPath(), preferences);
        }
        harness.launchApp();
        return harness;
    }

    /** Starts a PLC stand-in on a free 127.0.0.1 port and returns the port. */
    public static int startPlc() throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        PlcSimulator.main(new String[] { String.valueOf(port) });
        return port;
    }

    /** Starts the program against a stand-in that runs elsewhere (e.g. in a child JVM's main). */
    public static AppHarness start(File home, String instance, URI uri) throws Exception {
        AppHarness harness = new AppHarness(home, instance, uri, null, null);
        harness.launchApp();
        return harness;
    }

    /** Stops this program (without the hook) and starts it again with the same home, instance and stand-in (closed with the new one). */
    public AppHarness restart() throws Exception {
        stopApp();
        AppHarness harness = new AppHarness(_home, _instance, _uri, _server, _serverDir);
        _server = null; // the new harness stops it
        harness.launchApp();
        return harness;
    }

    /** A fresh folder under the tests' home, with the demo roast. */
    public static File newHome() throws Exception {
        File parent = new File(System.getProperty("user.home"), "apps");
        parent.mkdirs();
        File home = Files.createTempDirectory(parent.toPath(), "home").toFile();
        demoRoast(home);
        return home;
    }

    /** Puts the shipped sample roast into the home folder as the demo source's demo-roast.json. */
    public static void demoRoast(File home) throws Exception {
        home.mkdirs();
        try (InputStream sample = AppHarness.class.getResourceAsStream("/demo-roast.json")) {
            Files.copy(sample, new File(home, "demo-roast.json").toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    public static String newInstance() {
        return "t" + ProcessHandle.current().pid() + "x" + COUNT.incrementAndGet();
    }

    private void launchApp() throws Exception {
        FxThread.start();
        System.setProperty("user.home", _home.getAbsolutePath());
        System.setProperty("org.pelviria.roastingintelligence.instance", _instance);
        System.setProperty("org.pelviria.roastingintelligence.uri", _uri.toString());
        System.clearProperty("java.util.logging.config.file"); // each start writes its own logging template
        ((Map<?, ?>) field(RoastingIntelligenceApp.class, "_serviceRegistry").get(null)).clear();
        fx(() -> {
            _stage = new Stage();
            _app = new RoastingIntelligenceApp();
            _app.start(_stage);
            return null;
        });
        waitUntil(() -> _stage.isShowing());
    }

    /** Fills user name and password in the login window and fires its Login button. */
    public void login(String user, String password) throws Exception {
        waitUntil(() -> lookup("#userNameField") != null);
        fx(() -> {
            ((TextInputControl) lookup("#userNameField")).setText(user);
            ((TextInputControl) lookup("#passwordField")).setText(password);
            for (Node node : _stage.getScene().getRoot().lookupAll(".button")) {
                if (node instanceof Button && ((Button) node).isDefaultButton()) {
                    ((Button) node).fire();
                }
            }
            return null;
        });
    }

    /** The node matching the CSS selector in the stage's current scene, or null; call from any thread. */
    @SuppressWarnings("unchecked")
    public <T extends Node> T lookup(String selector) throws Exception {
        return (T) fx(() -> _stage.getScene() == null ? null : _stage.getScene().getRoot().lookup(selector));
    }

    /** The content pane of the newest open dialog (alert), or null. */
    public DialogPane dialog() throws Exception {
        return fx(() -> {
            DialogPane found = null;
            for (Window window : new ArrayList<>(Window.getWindows())) {
                if (window.isShowing() && window.getScene() != null && window.getScene().getRoot() instanceof DialogPane) {
                    found = (DialogPane) window.getScene().getRoot();
                }
            }
            return found;
        });
    }

    /** Waits for an open dialog and presses its button of the given type. */
    public void answer(ButtonType type) throws Exception {
        waitUntil(() -> dialog() != null && dialog().lookupButton(type) != null);
        DialogPane pane = dialog();
        fx(() -> {
            ((Button) pane.lookupButton(type)).fire();
            return null;
        });
    }

    /** Runs code on the FX thread (or directly when already on it) and waits up to 30 s for its result. */
    public static <T> T fx(Callable<T> code) throws Exception {
        if (Platform.isFxApplicationThread()) {
            return code.call();
        }
        CompletableFuture<T> result = new CompletableFuture<>();
        Platform.runLater(() -> {
            try {
                result.complete(code.call());
            } catch (Throwable ex) {
                result.completeExceptionally(ex);
            }
        });
        return result.get(30, TimeUnit.SECONDS);
    }

    /** Polls the condition (on the FX thread) until it holds; fails after 30 s. */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!Boolean.TRUE.equals(fx(condition))) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("Condition not met within 30 s");
            }
            Thread.sleep(100);
        }
    }

    /** Starts the App as its own main does; the java launcher refuses an Application subclass as main class on the class path. */
    public static void main(String[] args) {
        RoastingIntelligenceApp.main(args);
    }

    /**
     * Runs a class's main (e.g. AppHarness, which starts the App with these args) in a child JVM with this
     * test's class path (in CLASSPATH: a command line longer than a page gives the child no list of its
     * own arguments) and the given home (also its temp dir and, below "prefs", its settings), instance and uri.
     */
    public static Process launch(File home, String instance, URI uri, String mainClass, String... args) throws Exception {
        StringBuilder classPath = new StringBuilder(System.getProperty("java.class.path"));
        if (AppHarness.class.getClassLoader() instanceof URLClassLoader) { // e.g. the JUnit console launcher's -cp
            for (URL url : ((URLClassLoader) AppHarness.class.getClassLoader()).getURLs()) {
                classPath.append(File.pathSeparator).append(new File(url.toURI()));
            }
        }
        List<String> command = new ArrayList<>(List.of(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Duser.home=" + home.getAbsolutePath(),
                "-Djava.io.tmpdir=" + home.getAbsolutePath(),
                "-Djava.util.prefs.userRoot=" + new File(home, "prefs").getAbsolutePath(),
                "-Dorg.pelviria.roastingintelligence.instance=" + instance,
                "-Dorg.pelviria.roastingintelligence.uri=" + uri,
                mainClass));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("CLASSPATH", classPath.toString());
        return builder.start();
    }

    public JavaFxController controller() throws Exception {
        return (JavaFxController) field(RoastingIntelligenceApp.class, "_controller").get(_app);
    }

    public AppModel model() throws Exception {
        return (AppModel) field(RoastingIntelligenceApp.class, "_appModel").get(_app);
    }

    public RoastingIntelligenceApp app() {
        return _app;
    }

    public Stage stage() {
        return _stage;
    }

    public File home() {
        return _home;
    }

    public String instance() {
        return _instance;
    }

    public URI uri() {
        return _uri;
    }

    /** The program's data dir: home/PelviriaRoastingIntelligence/instance. */
    public File dataDir() {
        return new File(new File(_home, "PelviriaRoastingIntelligence"), _instance);
    }

    /** The stand-in's data folder (data.json, tickets/), or null for an outside stand-in. */
    public File serverDir() {
        return _serverDir;
    }

    public RoastServer server() {
        return _server;
    }

    /** Stops the program without its shutdown hook, the stand-in, and restores home and locale. */
    @Override
    public void close() throws Exception {
        stopApp();
        if (_server != null) {
            _server.stop();
        }
    }

    private void stopApp() throws Exception {
        if (_stopped) {
            return;
        }
        _stopped = true;
        try {
            JavaFxController controller = controller();
            if (controller != null) {
                controller.setShutdownHook(null);
                Method shutdown = JavaFxController.class.getDeclaredMethod("shutdown");
                shutdown.setAccessible(true);
                shutdown.invoke(controller);
            }
        } finally {
            fx(() -> {
                for (Window window : new ArrayList<>(Window.getWindows())) {
                    if (window instanceof Stage) {
                        ((Stage) window).close();
                    }
                }
                return null;
            });
            ((FileLock) field(RoastingIntelligenceApp.class, "_lock").get(null)).release(); // the next start may lock again
            RoastingManager manager = RoastingIntelligenceApp.retrieveSingleton(RoastingManager.class);
            if (manager != null) {
                manager.getExecutor().shutdownNow();
            }
            ((Map<?, ?>) field(RoastingIntelligenceApp.class, "_serviceRegistry").get(null)).clear(); // later tests start clean
            System.setProperty("user.home", _oldHome);
            Locale.setDefault(_oldLocale);
        }
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
