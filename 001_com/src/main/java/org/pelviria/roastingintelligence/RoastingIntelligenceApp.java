/*
 * Starts a coffee-roasting desktop application, either with a JavaFX user interface or as a
 * console, after setting up a data directory per instance, logging, a single-instance file lock
 * and OS-specific support. run() drives all of startup in a fixed order: it applies property
 * overrides, checks the instance name, opens the preferences node, prepares the data and log
 * directories, takes the lock and starts logging. It then loads the version, updates the
 * configuration and builds the model, preferences, measurement source factories, connection,
 * cache, persister and controller. A static registry keyed by class holds the source factories and
 * the roasting manager, so other code can look them up. The shutdown hook given to the controller
 * writes settings, preference files and the cache back to disk, may trigger a restart, and then
 * exits.
 */
package org.pelviria.roastingintelligence;

import com.pelviria.roastingintelligence.system.SystemSupport;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.sun.prism.GraphicsPipeline;

import java.awt.Desktop;
import java.awt.desktop.QuitEvent;
import java.awt.desktop.QuitResponse;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.PrintStream;
import java.io.RandomAccessFile;
import java.io.Writer;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Locale.Category;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.prefs.Preferences;

import javafx.application.Application;
import javafx.application.HostServices;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Hyperlink;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.LocaleUtils;
import org.apache.commons.lang3.StringEscapeUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.JsonCache;
import org.pelviria.roastingintelligence.remote.ReadOnlyConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.pelviria.roastingintelligence.util.LogFormatter;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;
import org.pelviria.roastingintelligence.util.OSSupport;
import org.pelviria.roastingintelligence.util.impl.LinuxSupport;
import org.pelviria.roastingintelligence.util.impl.MacSupport;
import org.pelviria.roastingintelligence.util.impl.UnkownOSSupport;
import org.pelviria.roastingintelligence.util.impl.WindowsX64Support;
import org.pelviria.roastingintelligence.util.impl.WindowsX86Support;
import org.reflections.Reflections;
import org.reflections.scanners.Scanners;

/**
 * Main JavaFX application that ensures that the engine cannot run multiple times and manages the different UI modes.
 */
public class RoastingIntelligenceApp extends Application {

    private static final int EXIT_CODE_OK = 0; // normal (successful) exit code
    private static final int EXIT_CODE_ERROR_LOCK = 1; // another instance is running
    private static final int EXIT_CODE_ERROR_GUI = 2; // GUI error at startup
    /**
     * Classpath resource that run() loads and copies into the system properties, which is where
     * the version property is later read from.
     */
    private static final String PROPERTIES_FILE = "/application.properties";
    /**
     * Key in the preferences node whose value sets the default locale early in run(), before any
     * alert is shown.
     */
    public static final String PREF_LOCALE = "locale";
    public static final String PREF_TEMPERATURE_SOURCE = "temperatureSource";

    /**
     * Each entry is appended to the application's property namespace; at the start of run(), a
     * system property with the same name plus a leading "jnlp." overrides it.
     */
    private static final String[] JNLP_PROPERTIES = {
            "instance",
            "phidgets.ip",
            "phidgets.port"
    };

    /**
     * Collects the warnings reported by each source factory during setup; the list is passed to
     * the controller's start().
     */
    private final List<String> _setupWarnings = new ArrayList<>();

    /**
     * Created in run() and also registered as a service, so it can be found through
     * retrieveSingleton.
     */
    private RoastingManager _roastingManager;

    /**
     * Built in run() after the configuration update; every later step, and the shutdown hook,
     * reads and writes this model.
     */
    private AppModel _appModel;

    /**
     * Set in run() to either the console or the JavaFX controller; exit() closes it when it is not
     * null.
     */
    private ApplicationController _controller;

    /**
     * Stays null until setupLogging runs, and setupLogging runs only when the lock was obtained.
     */
    private static Log _log;
    /**
     * A null value after aquireLock means another process holds the lock or acquisition failed;
     * run() treats both cases as an instance already running.
     */
    private static FileLock _lock;
    /**
     * Kept open for the life of the process, because closing the file would give up the lock;
     * releaseLock closes it.
     */
    private static RandomAccessFile _lockFile;

    /**
     * Set only in start(), so it stays null in console mode.
     */
    private Stage stage;

    /**
     * Maps a key class to instances kept in registration order; an instance equal to one already
     * registered under the same key is not added again.
     */
    private static final ConcurrentHashMap<Class<?>, Set<Object>> _serviceRegistry = new ConcurrentHashMap<>();
    /**
     * Written in start() and read through showDocument; volatile, so a thread other than the
     * JavaFX thread sees the written value.
     */
    private static volatile HostServices hostServices;

    /**
     * Creates the set the first time a key is used, then adds the service to it. The bounds only
     * require that the key type and the service share a common supertype.
     */
    public static <S, R extends S, T extends S> void registerService(Class<R> serviceInterface, T service) {
        if (!_serviceRegistry.containsKey(serviceInterface)) {
            _serviceRegistry.put(serviceInterface, new LinkedHashSet<>());
        }
        _serviceRegistry.get(serviceInterface).add(service);
    }

    /**
     * Returns the registered set itself through an unchecked cast, or an empty immutable set when
     * nothing was ever registered under the key.
     */
    public static <S> Set<S> retrieveService(Class<S> serviceinterface) {
        if (_serviceRegistry.containsKey(serviceinterface)) {
            return (Set<S>)_serviceRegistry.get(serviceinterface);
        }
        return Collections.emptySet();
    }

    /**
     * Returns null when the key is unknown or its set is empty, and returns the one element when
     * exactly one is registered. With two or more it throws, for example when two factories were
     * registered under the shared factory interface.
     */
    public static <S> S retrieveSingleton(Class<S> serviceInterface) {
        Set<Object> services = _serviceRegistry.get(serviceInterface);
        if (services == null) {
            return null;
        }
        if (services.size() == 1) {
            return (S)services.iterator().next();
        }
        if (services.isEmpty()) {
            return null;
        }
        throw new IllegalStateException(String.format("No singelton: %s", serviceInterface.getName()));
    }

    /**
     * Delegates to the HostServices captured in start().
     */
    public static void showDocument(String uri) {
        hostServices.showDocument(uri);
    }

    /**
     * Acquires a lock to prevent the application from running multiple times.
     */
    private static void aquireLock(final String applicationDirectory) {
        try {
            // The lock file sits inside the data directory, so instances with different data
            // directories can run at the same time.
            final File lockFile = new File(applicationDirectory, ".roastingintelligence.lock");
            _lockFile = new RandomAccessFile(lockFile, "rw");
            // tryLock does not block; it returns null when another process holds an overlapping
            // lock. Exceptions are only printed to stderr because logging is not set up yet, and
            // _lock then stays null.
            _lock = _lockFile.getChannel().tryLock();
            if (_lock != null) {
                lockFile.deleteOnExit(); // only delete if this instance is the lock holder
            }
        } catch (Exception ex) {
            ex.printStackTrace(System.err);
        }
    }

    /**
     * Release the lock.
     */
    private static void releaseLock() {
        // Runs only from the shutdown hook, which run() registers after the lock was acquired; the
        // lock is released before its file is closed.
        try {
            _lock.release();
            _lockFile.close();
        } catch (final IOException ex) {
            _log.error("Error releasing lock", ex);
        }
    }

    /**
     * Gives the preferences node path relative to the user root: a fixed three-part base, plus the
     * instance name as a child when one is given. A null instance gives the base path alone.
     */
    public static String createSettingsPath(final String instance) {
        final String suffix = (instance != null ? File.separator + instance : "");
        return "org" + File.separator + "pelviria" + File.separator + "roastingintelligence" + suffix;
    }

    /**
     * Data directory under the user's home. Unlike the settings path, a null instance maps to a
     * "default" subfolder, so every instance, the default one included, has its own folder.
     */
    public static String createDataDirectory(final String instance) {
        final String suffix = File.separator + (instance != null ? instance : "default");
        return System.getProperty("user.home") + File.separator + "PelviriaRoastingIntelligence" + suffix;
    }

    /**
     * "%h" is the java.util.logging token for the user home directory in FileHandler patterns. The
     * trailing separator lets the logging template append a file name after the ${PATH}
     * placeholder.
     */
    public static String createLoggingPropertiesPath(final String instance) {
        final String suffix = File.separator + (instance != null ? instance : "default");
        return "%h" + File.separator + "PelviriaRoastingIntelligence" + suffix + File.separator + "log" + File.separator;
    }

    /**
     * Creates a logging properties file if there is none.
     */
    private static void setupLogging(final File dataDirectory, final String loggingPath) {
        // Use the commons Jdk14Logger for calls via the old commons-logging API
        System.setProperty("org.apache.commons.logging.Log", "org.apache.commons.logging.impl.Jdk14Logger");

        // A configuration file is only generated and applied when the JVM was not started with its
        // own logging configuration; otherwise only _log is obtained.
        try {
            if (System.getProperty("java.util.logging.config.file") == null) {
                // Logging properties template
                final File logConfFile = new File(dataDirectory, "logging.properties");
                // An existing logging.properties is never overwritten, so edits made to it survive
                // restarts.
                if (!logConfFile.exists()) {
                    String props;
                    try (final InputStream templateStream = RoastingIntelligenceApp.class.getResourceAsStream("/logging.properties")) {
                        // The template is read from the classpath, and its ${PATH} placeholder is
                        // replaced with the log path chosen in run().
                        props = IOUtils.toString(templateStream, "UTF-8");
                    }
                    props = props.replace("${PATH}", loggingPath);
                    try (Writer writer = new OutputStreamWriter(new FileOutputStream(logConfFile), StandardCharsets.ISO_8859_1)) {
                        // the file uses Java unicode escapes
                        for (final String line : props.split("\n")) {
                            writer.write(StringEscapeUtils.escapeJava(line) + SystemUtils.LINE_SEPARATOR);
                        }
                    }
                }

                // logging directory for files
                new File(dataDirectory, "log").mkdirs();

                // initialize logging from file
                System.setProperty("java.util.logging.config.file", logConfFile.getAbsolutePath());
                // readConfiguration resets the LogManager and builds the handlers from this file,
                // replacing any console defaults.
                try (final InputStream logConfStream = new FileInputStream(logConfFile)) {
                    LogManager.getLogManager().readConfiguration(logConfStream);
                }

                // use the application's log formatter for all root handlers
                final Logger rootLogger = Logger.getLogger("");
                // The formatter is replaced after the configuration is read, so the application
                // formatter wins over any formatter named in the file.
                if (rootLogger != null) {
                    final Handler[] handlers = rootLogger.getHandlers();
                    if (handlers != null) {
                        for (Handler handler : handlers) {
                            handler.setFormatter(new LogFormatter());
                        }
                    }
                }
            }

            // now the logging must be working
            _log = LogFactory.getLog(RoastingIntelligenceApp.class);
            // Reports the configuration file in effect, whether it was generated here or given by
            // the JVM.
            _log.info("Initialized logging from " + System.getProperty("java.util.logging.config.file"));
        } catch (final Exception ex) {
            // prepare logging anyway as we need it
            _log = LogFactory.getLog(RoastingIntelligenceApp.class);
            // On failure, _log still gets assigned so that later calls never dereference null,
            // though output then uses whatever configuration is active.
            _log.error("Failed to initialize custom logging", ex);
        }

        // catches uncaught exceptions and allows them to show up in the log file too
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            // Installed whatever happened with the logging setup; threads without their own
            // handler report uncaught throwables through _log.
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                _log.error("Uncaught exception in thread " + t.getName(), e);
            }
        });
    }

    /**
     * Checks the warning and kill date.
     *
     * @param warnDate first warning date
     * @param killDate last warning date or kill date
     */
    private void checkKillSwitch(Date warnDate, Date killDate) {
        // Strict comparisons: after killDate an error is shown and the process exits; otherwise,
        // after warnDate, a warning that names the kill date is shown; otherwise nothing happens.
        // A time exactly equal to a date does not count as after it.
        final Date now = new Date();
        final DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.MEDIUM);
        // The leading space separates the formatted date from the title text it is appended to.
        final String killDateString = " " + dateFormat.format(killDate);
        final String uri = "https://downloads.vendor.example";
        String.format("<a href=\"%1$s\">%1$s</a>", uri);
        final var hyperlink = new Hyperlink(uri);
        // The link opens through the application's host services, so it needs the JavaFX path in
        // which those services exist.
        hyperlink.setOnAction(event -> getHostServices().showDocument(uri));
        if (now.compareTo(killDate) > 0) {
            final var alert = new Alert(AlertType.ERROR);
            alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            alert.setTitle(Messages.m_("Version outdated") + killDateString);
            alert.setHeaderText(null);
            alert.getDialogPane().setContent(new TextFlow(
                    new Text(Messages
                            .m_("This is an outdated beta version and is no longer supported!\n\nRemove the software and install the current version from the following URL:")),
                    new Text("\n"), hyperlink, new Text("\n"), new Text("\n"),
                    new Text(Messages.m_(
                            "Please contact us if you have problems to obtain an up-to-date version of the Roasting Intelligence software."))));
            alert.showAndWait();
            // Runs only after the modal error dialog is closed, then exits with status 4.
            System.exit(4);
        } else if (now.compareTo(warnDate) > 0) {
            final var alert = new Alert(AlertType.WARNING);
            alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
            alert.setTitle(Messages.m_("Version outdated") + killDateString);
            alert.setHeaderText(null);
            alert.getDialogPane().setContent(new TextFlow(
                    new Text(Messages
                            .m_("This is an outdated beta version and is no longer supported!\n\nRemove the software and install the current version from the following URL:")),
                    hyperlink, new Text("\n"), new Text("\n"),
                    new Text(Messages.m_(
                            "Please contact us if you have problems to obtain an up-to-date version of the Roasting Intelligence software.")),
                    new Text("\n"), new Text("\n"),
                    new Text(Messages.m_("With {0} this version will be disabled!", killDateString))));
            alert.showAndWait();
        }
    }

    /**
     * Reports the class name of the active JavaFX rendering pipeline through an internal API;
     * setupOSSupport wraps this call because it can throw.
     */
    private static String getCurrentGraphicsPipeline() {
        final GraphicsPipeline pipeline = GraphicsPipeline.getPipeline();
        return pipeline.getClass().getName();
    }

    private static OSSupport setupOSSupport() {
        // Logs the Java version, data model bit width, OS name, architecture and OS version as one
        // line.
        _log.info(String.format("System: Java %s %s @ %s %s %s", System.getProperty("java.version"), System.getProperty("sun.arch.data.model") + "-bit", System.getProperty("os.name"), System.getProperty("os.arch"), System.getProperty("os.version")));
        try {
            _log.info("JavaFX graphics pipeline: " + getCurrentGraphicsPipeline());
        } catch (final Exception ex) {
            // A full stack trace is logged only at debug level; otherwise only the exception class
            // name is logged.
            if (_log.isDebugEnabled()) {
                _log.debug("Error printing graphics pipeline", ex);
            } else {
                _log.warn("Error printing graphics pipeline: " + ex.getClass().getSimpleName());
            }
        }
        final String arch = System.getProperty("os.arch");
        if (SystemUtils.IS_OS_LINUX) {
            return new LinuxSupport();
        } else if (SystemUtils.IS_OS_WINDOWS) {
            // The x64 support is chosen when os.arch contains "64" (for example "amd64") or when
            // ProgramW6432 is set, which 64-bit Windows also defines for 32-bit processes. A
            // 32-bit JVM on 64-bit Windows therefore also gets the x64 support.
            if (arch.contains("64") || System.getenv("ProgramW6432") != null) {
                return new WindowsX64Support();
            } else {
                return new WindowsX86Support();
            }
        } else if (SystemUtils.IS_OS_MAC) {
            return new MacSupport();
        } else {
            return new UnkownOSSupport();
        }
    }

    /**
     * Does nothing for a null or empty name. A relative name is resolved against dir, and the file
     * is created if missing. FileOutputStream truncates any existing content. The notice is
     * printed before the consumer swaps the stream, so it still reaches the previous stdout.
     */
    private static void redirectStream(File dir, String redirectFileName, Consumer<PrintStream> streamConsumer) {
        if (StringUtils.isEmpty(redirectFileName)) {
            return;
        }
        try {
            File redirectFile = new File(redirectFileName);
            if (!redirectFile.isAbsolute()) {
                redirectFile = new File(dir, redirectFileName);
            }
            if (!redirectFile.exists()) {
                redirectFile.createNewFile();
            }
            System.out.println(String.format("Redirecting stream to %s", redirectFile.getAbsolutePath()));
            streamConsumer.accept(new PrintStream(new FileOutputStream(redirectFile)));
        } catch (final IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Each class in Defaults.SOURCE_FACTORIES is instantiated through its public no-argument
     * constructor. The instance is registered twice: under the shared interface, which the loops
     * below iterate, and under its own class. The class is recorded before instantiation, so the
     * alert can name the one that failed; a failure does not stop the loop.
     */
    private void createSourceFactories() {
        Class<? extends MeasurementSourceFactory> sourceFactoryClass = null;
        for (Class<?> element : Defaults.SOURCE_FACTORIES) {
            try {
                @SuppressWarnings("unchecked")
                final Class<? extends MeasurementSourceFactory> classTmp = (Class<? extends MeasurementSourceFactory>) element;
                sourceFactoryClass = classTmp;
                final MeasurementSourceFactory sourceFactory = classTmp.getConstructor().newInstance();
                registerService(MeasurementSourceFactory.class, sourceFactory);
                registerService(sourceFactory.getClass(), sourceFactory);
            } catch (final Exception ex) {
                _log.error("Error creating measurement sources", ex);
                JavaFxUtil.showSetupAlert(null, sourceFactoryClass, ex);
            }
        }
    }

    /**
     * Used only when preferences.json is missing. For each registered factory that has at least
     * one channel, values are read from old keys of the form SimpleName.parameterName; blank or
     * missing values keep the parameter as it is. The result is keyed by simple class name, in
     * registration order.
     */
    private Map<String, Set<SourceParameter>> migrateSourceFactoryConfiguration(final Preferences preferences) {
        final Map<String, Set<SourceParameter>> sourceConfigurations = new LinkedHashMap<>();
        final Set<MeasurementSourceFactory> sourceFactories = retrieveService(MeasurementSourceFactory.class);
        for (MeasurementSourceFactory sourceFactory : sourceFactories) {
            if (_appModel.getChannelsBySource(sourceFactory.getClass()).isEmpty()) {
                continue;
            }
            _log.info("Migrating source factory configuration for " + sourceFactory.getClass().getName());
            final String prefix = sourceFactory.getClass().getSimpleName();
            final Set<SourceParameter> parameters = sourceFactory.getParameters();
            for (SourceParameter parameter : parameters) {
                final String parameterKey = String.format("%s.%s", prefix, parameter.getName());
                final String parameterValue = preferences.get(parameterKey, null);
                if (StringUtils.isNotBlank(parameterValue)) {
                    parameter.setValue(parameterValue);
                }
            }
            sourceConfigurations.put(prefix, parameters);
        }
        return sourceConfigurations;
    }

    /**
     * Factories without channels are skipped. The demo factory gets the time-lapse flag before
     * setup. Each factory is set up with its parameters merged from the preferences, and its
     * warnings are collected for the controller.
     */
    private void setupSourceFactories(final com.pelviria.roastingintelligence.Preferences preferences) {
        final Set<MeasurementSourceFactory> sourceFactories = retrieveService(MeasurementSourceFactory.class);
        for (MeasurementSourceFactory sourceFactory : sourceFactories) {
            if (_appModel.getChannelsBySource(sourceFactory.getClass()).isEmpty()) {
                continue;
            }
            boolean disable = false;
            try {
                _log.info("Setting up source factory " + sourceFactory.getClass().getName());
                if (sourceFactory instanceof DemoSourceFactory) {
                    ((DemoSourceFactory) sourceFactory).setTimeLapse(preferences.isTimeLapseEnabled());
                }
                sourceFactory.setup(preferences.merge(sourceFactory));
                _setupWarnings.addAll(sourceFactory.getSetupWarnings());
            } catch (final LinkageError e) {
                disable = true;
                _log.error("Error loading native library", e);
                JavaFxUtil.showSetupAlert(null, e);
            } catch (final Exception ex) {
                disable = true;
                _log.error("Error setting up measurement sources", ex);
                JavaFxUtil.showSetupAlert(null, sourceFactory.getClass(), ex);
            }
            // After any failure, every channel of that factory loses its factory reference, and
            // the loop goes on with the next factory.
            if (disable) {
                // disable all channels in this factory
                for (final Channel channel : _appModel.getChannelsBySource(sourceFactory.getClass())) {
                    channel.setSourceFactory(null);
                }
            }
        }
    }

    /**
     * Runs in the shutdown hook before the preferences store is saved. For each factory with
     * channels, every non-null parameter is written back under SimpleName.parameterName. Keys of
     * unused factories and of null parameters are removed, so stale entries do not linger.
     */
    private static void tearDownSourceFactories(final AppModel appModel, final Preferences preferences) {
        for (MeasurementSourceFactory sourceFactory : retrieveService(MeasurementSourceFactory.class)) {
            final boolean used = !appModel.getChannelsBySource(sourceFactory.getClass()).isEmpty();
            final String prefix = sourceFactory.getClass().getSimpleName();
            for (SourceParameter parameter : sourceFactory.getParameters()) {
                final String parameterName = String.format("%s.%s", prefix, parameter.getName());
                if (parameter.getValue() != null && used) {
                    preferences.put(parameterName, parameter.getValue());
                } else {
                    preferences.remove(parameterName);
                }
            }
        }
    }

    /**
     * With "--console" as the first argument, run() is called directly without the JavaFX toolkit,
     * so stage and hostServices stay null. Otherwise launch() creates the application and calls
     * start() on the JavaFX thread.
     */
    public static void main(final String[] args) {
        if (args != null && args.length > 0 && args[0].equals("--console")) {
            final RoastingIntelligenceApp application = new RoastingIntelligenceApp();
            application.run("console");
        } else {
            launch(RoastingIntelligenceApp.class, args);
        }
    }

    public Stage getStage() {
        return stage;
    }

    /**
     * Builds a new Scene with the application stylesheet on every call. This needs a stage, so it
     * works only on the JavaFX path.
     */
    public Scene switchScene(final String title, final Parent root) {
        final Scene scene = new Scene(root);
        scene.getStylesheets().add(JavaFxController.STYLE_SHEET);
        String compositeTitle = Messages.m_("Pelviria Roasting Intelligence");
        // E.g. title "Roast" gives "Pelviria Roasting Intelligence - Roast"; a null title leaves
        // only the base name.
        if (title != null) {
            compositeTitle += " - " + title;
        }
        stage.setTitle(compositeTitle);
        stage.setScene(scene);
        return scene;
    }

    @Override
    public void start(Stage stage) throws Exception {
        // The stage and host services are stored before run(), because controllers created there
        // use them.
        this.stage = stage;
        JavaFxUtil.setIcons(stage);
        hostServices = getHostServices();
        run("javafx");
    }

    public void run(final String controllerType) {
        /**
         * Initialize the data directory first and start writing logs as early as possible.
         */

        // override property that can be set via JNLP parameters
        for (final String element : JNLP_PROPERTIES) {
            final String propertyName = "org.pelviria.roastingintelligence." + element;
            // E.g. jnlp.org.pelviria.roastingintelligence.instance overrides
            // org.pelviria.roastingintelligence.instance.
            final String propertyValue = System.getProperty("jnlp." + propertyName);
            if (propertyValue != null) {
                System.setProperty(propertyName, propertyValue);
            }
        }

        // The instance name may contain only lowercase letters and digits; for example, "Lab-1"
        // throws before any directory is created.
        String instance = System.getProperty("org.pelviria.roastingintelligence.instance");
        if (instance != null && !instance.matches("[a-z0-9]+")) {
            throw new IllegalArgumentException("Instance name must only contain the following characters: a-z0-9");
        }
        // "default" is treated like no instance, so it shares the base settings node and the
        // "default" data folder.
        if ("default".equals(instance)) {
            instance = null;
        }

        // Settings node, with the instance name as child node if given
        final Preferences prefs = Preferences.userRoot().node(createSettingsPath(instance));

        final String defaultDataDirectoryPath = createDataDirectory(instance);
        // A stored dataDirectory value selects a custom data location in place of the one under
        // the home folder.
        String dataDirectoryPath = prefs.get("dataDirectory", null);
        final String loggingPath;
        if (dataDirectoryPath == null) {
            // No data directory in preferences -> create log directory in default data directory
            loggingPath = createLoggingPropertiesPath(instance);
            dataDirectoryPath = defaultDataDirectoryPath;
        } else if (defaultDataDirectoryPath.equals(dataDirectoryPath)) {
            // Data directory same as default data directory -> create log directory in default data directory
            loggingPath = createLoggingPropertiesPath(instance);
            // An entry equal to the default is removed, so the next start takes the first branch.
            prefs.remove("dataDirectory");
        } else {
            // Data directory is custom location -> create log directory next to data directory
            loggingPath = dataDirectoryPath + File.separator + "log" + File.separator;
        }

        // Create application data directory
        final File dataDirectory = new File(dataDirectoryPath);
        dataDirectory.mkdirs();

        final File logDir = new File(dataDirectory, "log");
        logDir.mkdirs();

        // System properties can send stderr and stdout to files; relative names end up in the log
        // directory. This happens before the lock is taken, so it also applies to a second
        // instance that is about to exit.
        redirectStream(logDir, System.getProperty("com.pelviria.roastingintelligence.redirect.stderr"), System::setErr);
        redirectStream(logDir, System.getProperty("com.pelviria.roastingintelligence.redirect.stdout"), System::setOut);

        final String localeString = prefs.get(PREF_LOCALE, null);
        if (localeString != null) {
            // The locale stored in the preferences node is applied before any alert or message;
            // loadPreferencesFromFile may later replace it with the locale from preferences.json.
            Locale.setDefault(LocaleUtils.toLocale(localeString));
        }
        // Acquire the lock to signal that the application is already running
        aquireLock(dataDirectory.getAbsolutePath());

        OSSupport osSupport = null;
        if (_lock != null) {
            // Logging, OS support and the lock-release hook are set up only for the instance
            // holding the lock.
            setupLogging(dataDirectory, loggingPath);

            osSupport = setupOSSupport();
            osSupport.setup();

            // Release the lock on shutdown
            Runtime.getRuntime().addShutdownHook(new Thread("LockShutdownHook") {

                @Override
                public void run() {
                    // JVM shutdown hooks also run on System.exit, so the lock is released on every
                    // normal exit path.
                    releaseLock();
                }
            });
        }

        /**
         * Start the other initialization.
         */
        if (_lock == null) {
            // _log is still null here because setupLogging was skipped, so the message goes to
            // stderr and an alert before exiting with the lock error code.
            System.err.println(Messages.m_("An instance of this program is already running. Please close that first."));
            JavaFxUtil.showAlert(AlertType.ERROR, null, Messages.m_("Error starting application"), Messages.m_("An instance of this program is already running. Please close that first."));
            System.exit(EXIT_CODE_ERROR_LOCK);
        }

        // Sizes are in decimal megabytes after integer division; for example, 2,500,000,000 bytes
        // is logged as 2500.
        _log.info(String.format("Data directory usable/free/total space: %d MB / %d MB / %d MB",
            dataDirectory.getUsableSpace() / 1000000,
            dataDirectory.getFreeSpace() / 1000000,
            dataDirectory.getTotalSpace() / 1000000));

        try {
            _log.info(MessageFormat.format("Using locale {0} and timezone {1} ({2,date,Z})", Locale.getDefault(), TimeZone.getDefault().getID(), new Date(NanoTime.currentTimeMillis())));
            if (!Locale.getDefault().equals(Locale.getDefault(Category.DISPLAY))) {
                _log.info(MessageFormat.format("Using differing display locale {0}", Locale.getDefault(Category.DISPLAY)));
            }
            if (!Locale.getDefault().equals(Locale.getDefault(Category.FORMAT))) {
                _log.info(MessageFormat.format("Using differing format locale {0}", Locale.getDefault(Category.FORMAT)));
            }

            final Properties applicationProperties = new Properties();
            try {
                applicationProperties.load(RoastingIntelligenceApp.class.getResourceAsStream(PROPERTIES_FILE));
                // Copying the file into the system properties makes its keys, the version among
                // them, readable through System.getProperty.
                System.getProperties().putAll(applicationProperties);
            } catch (final IOException ex) {
                throw new RuntimeException("Error loading version from " + PROPERTIES_FILE, ex);
            }

            String versionProperty = System.getProperty("org.pelviria.roastingintelligence.version");
            // A missing value, or one starting with "@", is replaced with "99.0". The new value is
            // written back so that later readers of the property see the same version.
            if (versionProperty == null || versionProperty.startsWith("@")) {
                _log.warn(String.format("Property not valid: %s=%s", "org.pelviria.roastingintelligence.version", versionProperty));
                versionProperty = "99.0";
                System.setProperty("org.pelviria.roastingintelligence.version", versionProperty);
            }
            final Version version = new Version(versionProperty);
            _log.info(String.format("Running Roasting Intelligence %s", version));

            // Perform pre-start updates
            final ConfigUpdater configUpdater = new ConfigUpdater(version, prefs, dataDirectory);
            // Runs before the model and the stored preferences are loaded, with the version, the
            // preferences node and the data directory.
            configUpdater.run();

            // Create application model
            _appModel = new AppModel(version);
            _appModel.setDataDirectory(dataDirectory.getAbsolutePath());

            // Load the stored preferences
            final PreferencesStore preferencesStore = new PreferencesStore(prefs, _appModel);
            // Loads the node-based preferences into the model; the shutdown hook saves them back.
            preferencesStore.load();

            // Instantiate the measurement source factories
            createSourceFactories();

            final JsonReader jsonReader = new JsonReader();

            final File preferencesFile = new File(dataDirectory, "preferences.json");
            // If preferences.json exists, it replaces the model's preferences; otherwise, source
            // settings are migrated from the old keys. machine.json is applied afterwards, so its
            // source configurations and channels win over both.
            if (preferencesFile.exists()) {
                loadPreferencesFromFile(jsonReader, preferencesFile);
            } else {
                _appModel.getPreferences().setSourceConfigurations(migrateSourceFactoryConfiguration(prefs));
            }
            final File machinePreferencesFile = new File(dataDirectory, "machine.json");
            if (machinePreferencesFile.exists()) {
                loadMachinePreferencesFromFile(jsonReader, machinePreferencesFile);
            }

            // Setup the measurement source factories based on configuration
            setupSourceFactories(_appModel.getPreferences());
            // Demo mode is on when at least one channel is bound to the demo factory.
            _appModel.setDemoMode(!_appModel.getChannelsBySource(DemoSourceFactory.class).isEmpty());

            // Create the CSAR connection
            CsarConnection connection = null;
            // The model's read-only flag picks the connection class; both get the version and the
            // model's URI.
            if (_appModel.isReadOnlyConnection()) {
                connection = new ReadOnlyConnection(version, _appModel.getUri());
            } else {
                connection = new CsarConnectionImpl(version, _appModel.getUri());
            }

            final File cacheDir = new File(dataDirectory, "cache");
            final JsonCache cache = new JsonCache(cacheDir);
            // The JSON cache in the data directory fills the model now and is saved again by the
            // shutdown hook.
            cache.load(_appModel);

            _roastingManager = new RoastingManager();
            registerService(RoastingManager.class, _roastingManager);
            RoastPersister roastPersister = null;
            // In read-only mode, roasts are written to outbox and sent folders under the system
            // temp directory, leaving the model's own outbox and sent directories untouched.
            if (_appModel.isReadOnlyConnection()) {
                final File demoDir = new File(FileUtils.getTempDirectory(), "roastingintelligence-demo");
                // temporary outbox and sent directory
                final File tempOutbox = new File(demoDir, "outbox");
                tempOutbox.mkdirs();
                final File tempSent = new File(demoDir, "sent");
                tempSent.mkdirs();
                roastPersister = new FilePersister(version, tempOutbox, tempSent);
            } else {
                roastPersister = new FilePersister(version, _appModel.getOutboxDirectory(), _appModel.getSentDirectory());
            }
            _roastingManager.setRoastPersister(roastPersister);
            _roastingManager.setConnection(connection);
            _appModel.setRoastPersister(roastPersister);

            // The console mode uses a console controller. The JavaFX mode also builds a Swing
            // controller, whose setup is queued on the Swing event thread, and passes it to the
            // JavaFX controller.
            if ("console".equals(controllerType)) {
                _controller = new ConsoleController(_appModel, connection);
            } else {
                final SwingController swingController = new SwingController(preferencesStore, _appModel, connection);
                SwingUtilities.invokeLater(swingController::setup);
                final JavaFxController javaFxController = new JavaFxController(this, swingController, preferencesStore, _appModel, _roastingManager, connection);
                _controller = javaFxController;
            }
            // The controller is registered as a listener for roasting manager events.
            _roastingManager.listeners().add(_controller);

            // osSupport is not null here, because without the lock the process has already exited.
            osSupport.setupHandlers(_controller);

            if (SystemUtils.IS_OS_MAC) {
                // On mac, quit requests are cancelled and handed to the controller
                Desktop.getDesktop().setQuitHandler((final QuitEvent e, final QuitResponse response) -> {
                    // The quit is cancelled so that the controller's own close path decides on
                    // exit.
                    response.cancelQuit();
                    _controller.close();
                });
            }

            // The hook saves factory parameters into the node first, so that
            // preferencesStore.save() persists them. The JSON preference files and the cache are
            // saved in separate try blocks, so a failure in one does not skip the other.
            _controller.setShutdownHook(new Runnable() {

                @Override
                public void run() {
                    _log.info("Executing shutdown hook");
                    try {
                        tearDownSourceFactories(_appModel, prefs);
                        _log.info("Saving preferences");
                        preferencesStore.save();
                        final JsonWriter jsonWriter = new JsonWriter(_appModel.getVersion());
                        jsonWriter.write(new FileWriter(preferencesFile, Defaults.CHARSET), _appModel.getPreferences());
                        jsonWriter.writeMachinePreferences(new FileWriter(machinePreferencesFile, Defaults.CHARSET), _appModel.getPreferences());
                    } catch (final Throwable ex) {
                        _log.error("Failed saving preferences", ex);
                    }
                    try {
                        _log.info("Saving cache");
                        cache.save(_appModel);
                    } catch (final Throwable ex) {
                        _log.error("Failed saving cache", ex);
                    }
                    if (_appModel.isRestartRequired()) {
                        // Looks up implementations of SystemSupport in one package; the first
                        // class the scan yields is created and asked to restart. If none is found,
                        // the restart is skipped.
                        final Reflections reflections = new Reflections("com.pelviria.roastingintelligence.system.impl", Scanners.SubTypes);
                        final Class<? extends SystemSupport> systemSupport = reflections.getSubTypesOf(SystemSupport.class).stream().findFirst().orElse(null);
                        if (systemSupport != null) {
                            try {
                                SystemSupport systemSupportImpl = systemSupport.getDeclaredConstructor().newInstance();
                                systemSupportImpl.restart();
                            } catch (Exception ex) {
                                _log.error("Error loading system support", ex);
                            }
                        } else {
                            _log.warn("Skipping restart - system support not found");
                        }
                    }
                    // Always exits with status 0; the JVM then runs its shutdown hooks, including
                    // the lock release.
                    System.exit(EXIT_CODE_OK);
                }
            });
            // Startup ends by handing the collected setup warnings to the controller.
            _controller.start(_setupWarnings);
        } catch (final Throwable ex) {
            _log.error("Error starting application", ex);
            String errorMessage = Messages.m_("Error starting application") + ":";
            Throwable cause = ex;
            // Walks the cause chain, adding one line per throwable: its simple class name, then "
            // - " and its message when there is one. For example, a RuntimeException caused by an
            // IOException gives two lines.
            while (cause != null) {
                errorMessage += "\n" + cause.getClass().getSimpleName();
                if (cause.getMessage() != null) {
                    errorMessage += " - " + cause.getMessage();
                }
                cause = cause.getCause();
            }
            JavaFxUtil.showAlert(AlertType.ERROR, null, Messages.m_("Error starting application"), errorMessage);
            // Closes the controller if one was created, then exits with the GUI error code.
            exit(EXIT_CODE_ERROR_GUI);
        }
    }

    /**
     * Only the source configurations and channels are taken from machine.json. If reading fails,
     * an alert is shown and the preferences loaded before stay in place.
     */
    private void loadMachinePreferencesFromFile(JsonReader jsonReader, File machinePreferencesFile) {
        try (final FileReader machinePreferencesFileReader = new FileReader(machinePreferencesFile, Defaults.CHARSET)) {
            final com.pelviria.roastingintelligence.Preferences jsonPreferences = jsonReader.readPreferences(machinePreferencesFileReader);
            _appModel.getPreferences().setSourceConfigurations(jsonPreferences.getSourceConfigurations());
            _appModel.getPreferences().setChannels(jsonPreferences.getChannels());
        } catch (final IOException ioex) {
            _log.error("Empty or unreadable machine preferences file", ioex);
            /* i18n */
            JavaFxUtil.showAlert(AlertType.ERROR, null, Messages.m_("Error loading preferences"), Messages.m_("The machine configuration file could not be read.\nPlease select your machine to re-load the preferences."));
        }
    }

    /**
     * Replaces the model's preferences entirely, and the file's locale, if set, becomes the
     * default locale. If reading fails, the model keeps what PreferencesStore loaded, and no
     * migration from the old keys runs on this path.
     */
    private void loadPreferencesFromFile(JsonReader jsonReader, File preferencesFile) {
        try (final FileReader preferencesFileReader = new FileReader(preferencesFile, Defaults.CHARSET)) {
            final com.pelviria.roastingintelligence.Preferences jsonPreferences = jsonReader.readPreferences(preferencesFileReader);
            _appModel.setPreferences(jsonPreferences);
            if(_appModel.getPreferences().getLocale() != null) {
                Locale.setDefault(_appModel.getPreferences().getLocale());
            }
        } catch (final IOException ioex) {
            _log.error("Empty or unreadable preferences file", ioex);
            /* i18n */
            JavaFxUtil.showAlert(AlertType.ERROR, null, Messages.m_("Error loading preferences"), Messages.m_("The preferences file could not be read.\nThe default preferences have been restored."));
        }
    }

    /**
     * Errors while closing the controller are only logged, so System.exit is always reached.
     */
    private void exit(final int exitCode) {
        if (_controller != null) {
            try {
                _controller.close();
            } catch (final Throwable t) {
                _log.error("Error closing controller", t);
            }
        }
        System.exit(exitCode);
    }
}
