/*
 * Drives the JavaFX side of the application: the login screen, the main window with its setup,
 * roasting and finish screens, the preferences and print dialogs, and the bridge to the Swing
 * frames. It receives events from the measurement hub, data sync, roasting manager, curve
 * analyzer, settings and observed models, often on worker threads, and moves UI work onto the FX
 * thread with Platform.runLater. The current RoastingModel, the AppModel, the between-batch model
 * and JavaFxApplicationState are the shared state that nearly every handler reads and changes. The
 * expected order is start(), then proceedLogin() after a successful login, then startRoasting() or
 * replayRoasting(), then stopRoasting(), and finally finishRoasting() or abortRoasting(); each of
 * the last two returns to the start panel.
 */
package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.CommentPopup;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.components.ProductionEditor;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.util.MinusPlusIterator;
import com.pelviria.util.model.Unit;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.prefs.Preferences;
import javafx.animation.KeyFrame;
import javafx.animation.KeyValue;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.BorderPane;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SwingController;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.CurvesFrame;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.MultiResourceBundle;
import org.ocpsoft.prettytime.PrettyTime;
import java.io.FileWriter;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.concurrent.CancellationException;
import javafx.concurrent.Task;
import javafx.scene.Scene;
import javafx.scene.control.ButtonType;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.pelviria.roastingintelligence.util.SwingUtil;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.sun.javafx.print.PrintHelper;
import java.awt.EventQueue;
import java.util.ArrayList;
import javafx.print.PageLayout;
import javafx.print.PageOrientation;
import javafx.print.PageRange;
import javafx.print.Paper;
import javafx.print.PrintResolution;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Parent;
import javafx.scene.control.ContextMenu;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Region;
import javafx.scene.transform.Rotate;
import javafx.scene.transform.Scale;
import javafx.stage.Modality;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.MathUtil;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.TicketPanel;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.stream.Collectors;
import javafx.beans.binding.Bindings;
import javafx.beans.value.ChangeListener;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.image.ImageView;
import javafx.scene.input.TouchEvent;
import javax.swing.SwingUtilities;
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Scheduled;
import com.pelviria.roastingintelligence.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.listener.FirstCrackPredictionListener;
import com.pelviria.roastingintelligence.listener.FlickPredictionListener;
import java.util.Arrays;
import javafx.geometry.Insets;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.CombinedCurveModel;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.SkipCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.model.impl.TailCurveModel;
import org.pelviria.roastingintelligence.util.NanoTime;
import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.roastingintelligence.ui.layout.LoginWindowController;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import javafx.scene.text.Font;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.listener.BeepListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSource;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.BoolMap;
import org.pelviria.roastingintelligence.util.DateUtil;
import java.util.Iterator;
import java.util.LinkedHashSet;
import javafx.scene.control.Alert.AlertType;
import javafx.stage.WindowEvent;
import javax.ws.rs.NotAuthorizedException;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.util.RoastFilters;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.GestureEvent;
import javafx.stage.FileChooser;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.event.ChartChangeEventType;
import org.jfree.chart.fx.ChartViewer;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;
import com.pelviria.roastingintelligence.ui.components.StatusDot;
import java.util.Objects;
import javafx.beans.InvalidationListener;
import javafx.geometry.Side;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.ListCell;
import javafx.scene.input.MouseButton;
import javafx.stage.PopupWindow;
import org.pelviria.roastingintelligence.model.BlendComponent;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Stream;
import javafx.print.PrintQuality;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.showAlert;
import static org.pelviria.roastingintelligence.util.Messages.m_;
import com.pelviria.roastingintelligence.ui.components.ProductionErrorLabel;
import com.pelviria.roastingintelligence.ui.components.ProductionLabel;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.ui.util.Svgs;
import javafx.animation.Animation;
import javafx.animation.SequentialTransition;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, Observer {
    // ###############################################
    // CONSTANTS
    // ###############################################

    public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

    /**
     * Suffixes for the window-bounds preference keys. getBoundsPropertyName joins them with a
     * scene name, so the login window's x position is stored under "LoginWindow.bounds.x".
     */
    private static final String PREF_X = "x";

    private static final String PREF_Y = "y";

    private static final String PREF_WIDTH = "width";

    private static final String PREF_HEIGHT = "height";

    /**
     * Stores 6 when the stage was maximized and 0 otherwise; restoreScenePreferences treats only
     * the value 6 as maximized.
     */
    private static final String PREF_STATE = "extendedState";

    /**
     * Same key that proceedLogin, startRoasting and logout pass as a literal string to
     * PreferencesStore, so the constant and those literals must stay equal.
     */
    public static final String PREF_SELECTED_LOTS = "RoastingStartPanel.selectedLots";

    public static final String PREF_NOTIFICATION_INDEX = "notificationIndex";

    /**
     * Same key as the literal used in switchToProgressPanel and onSmartPredictionsChanged to
     * remember the smart-predictions toggle between roasts.
     */
    public static final String PREF_SMART_PREDICTION = "smartPredictionsEnabled";

    /**
     * Name of the reference bean-temperature curve. setRoastingReference builds the same "Perfect
     * " plus localized name, so comments removed in onTimerTick under this name match those that
     * were added. It is built once at class load, in the locale active at that moment.
     */
    public static final String REFERENCE_CURVE_NAME = "Perfect " + Messages.m_("beanTemperature");

    private static final int CHART_STORKE_WIDTH = 2;

    // ###############################################
    // DEPENDENCIES
    // ###############################################

    private final Log log = LogFactory.getLog(JavaFxController.class);

    /**
     * Formats the last sync time as relative text for the status line on each timer tick.
     */
    private final PrettyTime prettyTime = new PrettyTime();

    /**
     * One thread, so control writes handed to it by the replayers run one at a time in the order
     * they were submitted.
     */
    private final Executor controlExecutor = Executors.newSingleThreadExecutor();

    /**
     * Replayers of the current replay; a non-empty set is how suspendRoasting knows a replay was
     * running. The copy-on-write set allows iteration from the FX thread while it is being
     * cleared.
     */
    private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
	/**
	 * Pending scheduled control writes and replay loops; suspendRoasting and roastingStarted
	 * cancel them all and then clear the set.
	 */
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();

    // parent
    private final RoastingIntelligenceApp application;

    // javafx state
    private final JavaFxApplicationState state = new JavaFxApplicationState();

    // shift key held while opening the preferences shows the demo options
    private final AtomicBoolean shiftDown = new AtomicBoolean();

    // swing frame and panels
    private final SwingController swingController;

    // helper to load/save preferences
    private final PreferencesStore preferences;

    // core model object holding roast, device and user preferences
    private final AppModel appModel;

    // manages the app model and roasting
    private final RoastingManager roastingManager;

    // data from/to the pelviria web service
    private final CsarConnection connection;

    // synchronizes with pelviria web service
    private final SyncService syncService;

    // core backend to read data from source device
    private MeasurementHub measurementHub;
    /**
     * Non-null from startRoasting until switchToStartPanel. Many methods (onTimerTick, the chart
     * handlers, finishRoasting) dereference it without a check, so they must only run inside that
     * window. It is volatile so a new value is visible to other threads without locking.
     */
    private volatile RoastingModel roastingModel;

    // last roasting
    private volatile RoastingModel previousRoastingModel;

    // timer ticking once per second while active
    private Timeline timeline;

    // ###############################################
    // STATE
    // ###############################################

    // root, contains all pages
    private MainPanelController mainPanelController;

    // dlg for profile editor
    private final ProductionEditor productionEditor = new ProductionEditor();

    /**
     * Chart node placed in the center panel; rebuilt by createChartPanel at each switch to the
     * progress panel.
     */
    private Node chartPanel;

    /**
     * Created by createChartPanel and replaced for each roast. It is null before the first roast,
     * which updateChart checks; most other chart methods assume it is set.
     */
    private CurveChart roastingChart;

    /**
     * Maps an event key ("colorChange", "firstCrack" or "end") to the phase area drawn on the
     * chart. Emptied whenever a comment changes, so the next timer tick redraws every phase from
     * the current event times.
     */
    private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();

    // shutdown hook
    private Runnable shutdownHook;

    /**
     * Swing measurement-values frame. It is created lazily by showMeasurementWindow and disposed,
     * and reset to null, on the Swing thread whenever the start panel is shown again.
     */
    private CurvesFrame curvesFrame;

	/** Actions deferred until a roasting has started; they are run once at the end of {@link #startRoasting()}. */
	private final Queue<Runnable> startingActions = new ConcurrentLinkedQueue<>();

    /**
     * Reused for every roast. Its start and end times are milliseconds relative to roast start and
     * drive the chart markers and the between-batch offset through listeners added in
     * initComponents.
     */
    private FinishPanel finishPanel;

    /**
     * One-shot timeline that asks whether to stop a roast that has run past the configured maximum
     * time; at most one exists because startStopRoastingTimer stops the previous one first.
     */
    private Timeline stopRoastingTimer;

    /**
     * Lot ids selected when the last roast started; persisted in preferences and used to preselect
     * lots on the start panel.
     */
    private Long[] selectedLotIds;

    /**
     * Modal preferences window, built once in initComponents and reused for every opening.
     */
    private Stage preferencesWindow;
    /**
     * Modal print-settings window, built once in initComponents; printRoastsCustom resizes and
     * shows it each time.
     */
    private Stage printWindow;

    /**
     * Non-modal window that shows the batch info of one roast at a time.
     */
    private ButtonBarWindow roastInfoWindow;

    /**
     * Root of the main scene; its top holds the menu bar built by createMenuBar.
     */
    private BorderPane mainPanel;
    /**
     * Single panel reused by showRoastInfo, which reinitializes it for each roast shown.
     */
    private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();
    /**
     * Support-ticket popup anchored to the support button; built in proceedLogin.
     */
    private PopOver ticketPopOver;
    /**
     * Comment popup handler for the roast chart; created per roast in switchToProgressPanel and
     * hidden and dropped in switchToStartPanel.
     */
    private PopOverHandler<CommentPopup> commentPopOver;
    /**
     * Popup listing profiles for switching the profile during a roast; toggled by
     * showProfilePopup.
     */
    private PopOver profilePopOver;
    /**
     * Overlay on the chart for flick predictions; only created when isFlickPredictionPossible
     * holds at chart creation.
     */
    private FlickPredictionPanel flickPredictionPanel;

    // components
    private PreferencesWindowController preferencesController;
    /**
     * Controller of the print window; holds the chosen printer, orientation, paper size and unit.
     */
    private PrintWindowController printWindowController;

    /**
     * Enabled properties of the current roast's prediction listeners; kept so switchToStartPanel
     * can unbind them from the smart-predictions toggle once the roast ends.
     */
    private BooleanProperty curvePredictionEnabledProperty;
    private BooleanProperty firstCrackPredictionEnabledProperty;
    private BooleanProperty flickPredictionEnabledProperty;

    /**
     * Warnings passed to start(); proceedLogin shows them joined in one message panel and needs
     * the list to be non-null.
     */
    private List<String> setupWarnings;

    // ###############################################
    // BUILDER/INITIALIZATION
    // ###############################################

    public JavaFxController(RoastingIntelligenceApp application, SwingController swingController, PreferencesStore preferences,
                            AppModel appModel, RoastingManager roastingManager, CsarConnection connection) {
        // Only stores collaborators here; the windows and listeners are built later in start() and
        // proceedLogin().
        this.application = application;
        this.swingController = swingController;
        this.preferences = preferences;
        this.appModel = appModel;
        this.roastingManager = roastingManager;
        this.connection = connection;

        // set up sync
        syncService = new SyncService(connection, appModel);
    }

    /**
     * Loads an FXML page with a resource bundle that merges the message texts with the names of
     * the Unit enum, wrapped so a missing key does not fail the load. The loader is returned
     * rather than the root so callers can read both getController() and getRoot(). Load errors
     * become unchecked exceptions, so a broken page stops startup.
     */
    private FXMLLoader loadPage(String pageUrl) {
        try {
            URL fxmlResource = getClass().getResource(pageUrl);
            FXMLLoader fxmlLoader = new FXMLLoader(fxmlResource, new JavaFxUtil.FailSafeResourceBundle(new MultiResourceBundle(Messages.getBundle(), Messages.forEnum(Unit.class))));
            fxmlLoader.load();
            return fxmlLoader;
        } catch (IOException ex) {
            throw new RuntimeException("Error loading page", ex);
        }
    }

    /**
     * For example key "RoastingIntelligenceFrame" and property "width" give
     * "RoastingIntelligenceFrame.bounds.width".
     */
    private String getBoundsPropertyName(String key, String property) {
        return key + ".bounds." + property;
    }

    /**
     * Saves the stage position and size for the named scene. Coordinates are truncated to int, so
     * a stage at x 100.7 is stored as 100.
     */
    private void storeScenePreferences(Stage stage, String sceneName) {
        Preferences prefs = preferences.getPreferences();

        // remember scene bounds
        prefs.putInt(getBoundsPropertyName(sceneName, PREF_X), (int) stage.getX());
        prefs.putInt(getBoundsPropertyName(sceneName, PREF_Y), (int) stage.getY());
        prefs.putInt(getBoundsPropertyName(sceneName, PREF_WIDTH), (int) stage.getWidth());
        prefs.putInt(getBoundsPropertyName(sceneName, PREF_HEIGHT), (int) stage.getHeight());
        prefs.putInt(getBoundsPropertyName(sceneName, PREF_STATE), stage.isMaximized() ? 6 : 0);
    }

    /**
     * Restores the bounds saved by storeScenePreferences. Every missing value reads as -1, which
     * lets the method tell a first run (all four -1) from partial or off-screen data.
     */
    private void restoreScenePreferences(Stage stage, String sceneName) {
        // restore view bounds
        Preferences prefs = preferences.getPreferences();
        int x = prefs.getInt(getBoundsPropertyName(sceneName, PREF_X), -1),
                y = prefs.getInt(getBoundsPropertyName(sceneName, PREF_Y), -1),
                width = prefs.getInt(getBoundsPropertyName(sceneName, PREF_WIDTH), -1),
                height = prefs.getInt(getBoundsPropertyName(sceneName, PREF_HEIGHT), -1);
        boolean maximized = prefs.getInt(getBoundsPropertyName(sceneName, PREF_STATE), 0) == 6;

        // Saved bounds are used only when x and y are non-negative and the size is positive.
        if (x >= 0 && y >= 0 && width > 0 && height > 0) {
            // don't show the window on a monitor that is now unavailable
            for (Screen screen : Screen.getScreens()) {
                // Both the top-left and the bottom-right corner must lie on the same screen. With
                // x 100, y 50, width 800 and height 600, the points (100,50) and (900,650) must
                // both fall inside one screen's bounds; otherwise the next screen is tried.
                if (screen.getBounds().contains(x, y) && screen.getBounds().contains(x + width, y + height)) {
                    // Maximized is set before the bounds, so the stored size also becomes the size
                    // the window returns to when it is un-maximized.
                    if (maximized) {
                        stage.setMaximized(true);
                    }
                    stage.setX(x);
                    stage.setY(y);
                    stage.setWidth(width);
                    stage.setHeight(height);
                    return;
                }
            }
        } else if (x == -1 && y == -1 && width == -1 && height == -1) {
            // if no preference is set yet, size window to content size
            stage.sizeToScene();
        }

        // default screen position otherwise
        Point2D position = JavaFxUtil.getScreenPosition(stage, null);
        stage.setX(position.getX());
        stage.setY(position.getY());
    }

    /**
     * Same as restoreScenePreferences, but on Windows the restore is queued to run later on the FX
     * thread instead of immediately.
     */
    private void restoreScenePreferencesWithWorkaround(final Stage stage, final String sceneName) {
        // on Windows the bounds are restored later on the FX thread
        if (SystemUtils.IS_OS_WINDOWS) {
            Platform.runLater(() -> restoreScenePreferences(stage, sceneName));
        } else {
            restoreScenePreferences(stage, sceneName);
        }
    }

    /**
     * Adds an automatic event comment at the comment's own time or, if that time already has a
     * comment, at the next free offset from a MinusPlusIterator, in one-second steps. If none of
     * the times tried is free, nothing is added and the event is not recorded, so onTimerTick
     * tries again on a later tick.
     */
    private void addAutoComment(RoastingComment comment) {
        // place the comment at the first free time around the comment's time (1 second steps)
        MinusPlusIterator minusPlusIterator = new MinusPlusIterator(10);
        long commentStartTime = comment.getTime();
        while (minusPlusIterator.hasNext()) {
            // roastingModel must be non-null; this is only called from onTimerTick while a roast
            // is shown.
            if (roastingModel.getComment(commentStartTime) == null) {
                roastingModel.addComment(new RoastingComment(commentStartTime, comment.getEvent(), comment.getText()));
                // Recording the event makes onTimerTick skip it on later ticks, so each event is
                // auto-marked at most once per roast.
                state.getAutoMarkedEvents().add(comment.getEvent());
                break;
            }
            // Offsets are whole seconds from the original time, not from the last time tried.
            commentStartTime = comment.getTime() + minusPlusIterator.next() * 1000L;
        }
    }

    /**
     * Replaces any running ticker with a new one-second timeline that repeats until stopped;
     * Timeline frames run on the FX thread, so onTimerTick may touch the UI directly.
     */
    private void startTimeline() {
        stopTimeline();
        timeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> onTimerTick(event)));
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
    }

    /**
     * Stops the ticker without clearing the field; startTimeline creates a fresh timeline anyway.
     */
    public void stopTimeline() {
        if (timeline != null) {
            timeline.stop();
        }
    }

    /**
     * The choice is made when the handler is created. A change of the confirmation preference
     * therefore only affects stop buttons set up after it, such as the next roast's.
     */
    private EventHandler<ActionEvent> createStopHandler() {
        if (appModel.getPreferences().isStopRoastingConfirmationEnabled()) {
            return new ConfirmStopHandler(event -> onStopConfirmed(event));
        }
        return event -> onStopRequested(event);
    }

    /**
     * The shortcut text is parsed by KeyCombination.keyCombination, so "SHORTCUT+P" means Ctrl+P
     * on Windows and Linux and Cmd+P on macOS. The item is returned so callers can bind its
     * disable property.
     */
    private MenuItem addMenuItem(Menu menu, String text, String shortcut, EventHandler<ActionEvent> handler) {
        MenuItem menuItem = new MenuItem(text);
        if (shortcut != null) {
            menuItem.setAccelerator(KeyCombination.keyCombination(shortcut));
        }
        menuItem.setOnAction(handler);
        menu.getItems().add(menuItem);
        return menuItem;
    }

    /**
     * Fills the preferences controller from the current AppModel preferences and shows the modal
     * window; must run on the FX thread. Holding Shift while opening also reveals the demo
     * options, but only if a demo roast file exists in the home directory.
     */
    private void showPreferences() {
        assert Platform.isFxApplicationThread();

        boolean showDemo = shiftDown.get();

        File demoFile = new File(FileUtils.getUserDirectory(), "demo-roast.json");
        // Without the demo file the Shift request is dropped and the window is not opened at all.
        if (showDemo && !demoFile.exists()) {
            shiftDown.set(false);
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), "File not found", String.format("Demo file to  simulate roast curve not found!\nPut a roast file named \"%s\" in your home directory (%s).",
                    "demo-roast.json", FileUtils.getUserDirectoryPath()));
            return;
        }

        com.pelviria.roastingintelligence.Preferences jsonPreferences = appModel.getPreferences();

        // The controller is reused across openings, so it is reset before every value is loaded
        // again.
        preferencesController.reset();

        // update preferences panel
        preferencesController.setShowDemoOptions(showDemo || appModel.isDemoMode());
        preferencesController.setTimeLapseEnabled(jsonPreferences.isTimeLapseEnabled());
        preferencesController.setWeightUnit(jsonPreferences.getWeightUnit());
        preferencesController.setTemperatureUnit(jsonPreferences.getPreferredUnit(Unit.CELSIUS));
        preferencesController.setPressureUnit(jsonPreferences.getPreferredUnit(Unit.PASCAL));
        preferencesController.setRoastValueUnit(jsonPreferences.getRoastValueUnit());
        preferencesController.setRoastValue2Unit(jsonPreferences.getRoastValue2Unit());
        preferencesController.setLocale(jsonPreferences.getLocale());
        preferencesController.setCommentingByTempEnabled(jsonPreferences.isCommentingByTemp());
        preferencesController.setTimerType(jsonPreferences.getTimerType());
        preferencesController.setSoundAlarmOnEventsEnabled(jsonPreferences.isSoundAlarmOnEventsEnabled());
        preferencesController.setStopRoastingConfirmationEnabled(jsonPreferences.isStopRoastingConfirmationEnabled());
        preferencesController.setCurvePredictionEnabled(jsonPreferences.isCurvePredictionEnabled());
        preferencesController.setFirstCrackEnabled(jsonPreferences.isFirstCrackPredictionEnabled());
        preferencesController.setFlickPredictionEnabled(jsonPreferences.isFlickPredictionEnabled());
        preferencesController.setBetweenBatchProtocolEnabled(jsonPreferences.isBetweenBatchProtocolEnabled());
        preferencesController.setRorSmoothing(jsonPreferences.getRorSmoothing());
        preferencesController.setRor(jsonPreferences.getRor());
        preferencesController.setReplayEnabled(jsonPreferences.isReplayEnabled());
        preferencesController.setResetGasThreshold(jsonPreferences.getResetGasThreshold());
        preferencesController.setEventAutoMarkingEnabled(jsonPreferences.isEventAutoMarking());
        preferencesController.setAutoDetectionEnabled(jsonPreferences.isAutoDetectionEnabled());
        preferencesController.setStartThreshold((int) jsonPreferences.getStartThreshold());
        preferencesController.setEndThreshold((int) jsonPreferences.getEndThreshold());
        preferencesController.setChartXAxis(jsonPreferences.getTime());
        preferencesController.setChartYAxisMin((int) jsonPreferences.getMinTemp());
        preferencesController.setChartYAxisMax((int) jsonPreferences.getMaxTemp());
        preferencesController.setChartRorMin((int) jsonPreferences.getMinRiseRate());
        preferencesController.setChartRorMax((int) jsonPreferences.getMaxRiseRate());
        preferencesController.setReferenceCommentHistoryHidden(jsonPreferences.isReferenceCommentHistoryHidden());
        preferencesController.setGasCurveAsCommentsThreshold(jsonPreferences.getGasCurveAsCommentsThreshold());
        preferencesController.setEnabledEventsPopup(jsonPreferences.getEnabledEventsPopup());
        preferencesController.setEnabledEventsSidebar(jsonPreferences.getEnabledEventsSidebar());
        preferencesController.setEnabledEventsChart(jsonPreferences.getEnabledEventsChart());
        preferencesController.setPreFills(jsonPreferences.getPreFills());
        preferencesController.setNumCommentsSidebar(jsonPreferences.getNumCommentsSidebar());
        preferencesController.setMachines(appModel.getMachines().values());
        preferencesController.setMachine(appModel.getSelectedMachine());
        // Lets the controller fill the per-machine parts (channels and device parameters) from the
        // selected machine and the stored source configurations.
        preferencesController.applyPreferences(appModel.getSelectedMachine(), jsonPreferences);
        preferencesController.setPrintLabelFontSize(jsonPreferences.getPrintFontSize());
        preferencesController.setPrintLabelQrCodePosition(jsonPreferences.getPrintQrCodePosition());
        preferencesController.setPrintLabelStyle(jsonPreferences.getPrintLabelStyle());
        preferencesController.setPrintLabelMapping(jsonPreferences.getPrintLabelMapping());
        preferencesController.setResetHintsHandler(e -> onResetHints(e));
        preferencesController.setSaveHandler(e -> onPreferencesSave(e));
        preferencesController.setCancelHandler(e -> onPreferencesCancel(e));

        // Machine-related settings are editable only on the setup screen; during or after a roast
        // the panel is partly disabled.
        boolean machineEditable = JavaFxApplicationState.Phase.SETUP.equals(state.getPhase());
        preferencesController.setDisablePartially(!machineEditable);
        preferencesController.resetChangeLabels();

        double minWidth = 870;
        // The window may be at most 20 px shorter than the screen that holds it.
        double maxHeight = JavaFxUtil.getScreenBounds(preferencesWindow).getHeight() - 20;
        preferencesWindow.setMinWidth(minWidth);
        preferencesWindow.setMaxHeight(maxHeight);
        // On Windows the size is applied again after the window is shown, and a window pushed
        // above the screen top is moved back to y 0.
        if (SystemUtils.IS_OS_WINDOWS) {
            Platform.runLater(() -> {
                preferencesWindow.setWidth(minWidth);
                preferencesWindow.setHeight(maxHeight);
                if (preferencesWindow.getY() < 0) {
                    preferencesWindow.setY(0);
                }
            });
        }

        preferencesWindow.show();

        // release shift modifier
        shiftDown.set(false);
    }

    private void showPreferences(ActionEvent e) {
        showPreferences();
    }

    private void showChartPreferences() {
        // Opens the preferences on the tab at index 1.
        preferencesController.selectTab(1);
        showPreferences();
    }

    private void showMachinePreferences() {
        // Opens the preferences on the tab at index 2.
        preferencesController.selectTab(2);
        showPreferences();
    }

    private void showMachinePreferences(ActionEvent e) {
        preferencesController.selectTab(2);
        showPreferences(e);
    }

    /**
     * Decides whether the edited channel needs a restart. A channel without a source factory never
     * does. One with a factory does when the time-lapse setting changed (a global setting, so
     * every such channel reports it), when no channel of that name existed before, when the
     * factory class differs, or when the edited device parameters differ from those the factory
     * holds now.
     */
    private boolean isRestartRequired(Channel channel, Channel previousChannel) {
        if (channel.getSourceFactory() != null) {
            MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());

            // test if any setting is modified that requires a restart
            if (appModel.getPreferences().isTimeLapseEnabled() !=  preferencesController.getTimeLapseEnabled()) {
                return true;
            }

            if (previousChannel == null) {
                return true;
            }

            if (channel.getSourceFactory() != previousChannel.getSourceFactory()) {
                return true;
            }

            if (!preferencesController.getDeviceParameters(channel.getSourceFactory()).equals(sourceFactory.getParameters())) {
                return true;
            }
        }
        return false;
    }

	/**
	 * Validates the preferences dialog, sets up changed measurement sources, and then applies the
	 * values, with a server sync first when the machine changed. Each failed check shows an error
	 * and returns with the dialog still open. Checks run in a fixed order: chart ranges, gas reset
	 * delay, duplicate channels, source setup, machine selection.
	 */
	private void savePreferences() {
		int minTemp = preferencesController.getChartYAxisMin();
		int maxTemp = preferencesController.getChartYAxisMax();
		// Equal bounds are rejected too; min 200 and max 200 fail just like min 250 and max 200.
		if (minTemp >= maxTemp) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error saving preferences"), Messages.m_("Minimum temperature has to be less than maximum temperature!"));
			return;
		}

		int minRiseRate = preferencesController.getChartRorMin();
		int maxRiseRate = preferencesController.getChartRorMax();
		if (minRiseRate >= maxRiseRate) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error saving preferences"), Messages.m_("Minimum rise rate has to be less than maximum rise rate!"));
			return;
		}

		// The delay is in seconds, so 600 is accepted and 601 is rejected.
		if (preferencesController.getResetGasThreshold() > 600) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error saving preferences"), Messages.m_("The maximum delay to reset the gas setting is 10 minutes (600 seconds)!"));
			return;
		}

		Machine selectedMachine = appModel.getSelectedMachine();

		try {
			// Builds an int key from channel index and factory class, as in a usual hashCode:
			// index 2 gives 31*1+2 = 33, then 31*33 plus the factory's hash. A key seen before
			// means two channels use the same input of the same source.
			Set<Integer> hashCodes = new HashSet<Integer>();
			for (Channel channel : preferencesController.getChannels()) {
				if (channel.getSourceFactory() == null) {
					continue;
				}
				MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
				// Sources that expose no channels cannot clash and are skipped.
				if (sourceFactory.getChannelCount() == 0) { // Skip sources without channels
					continue;
				}
				final int prime = 31;
				int result = 1;
				result = prime * result + channel.getIndex();
				result = prime * result + channel.getSourceFactory().hashCode();

				if (hashCodes.contains(result)) {
					JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error saving preferences"), Messages.m_("{0}: Duplicate use of channel {1} of {2}!", Messages.m_(channel.getName()), channel.getIndex(), Messages.m_(channel.getSourceFactory().getSimpleName())));
					return;
				}
				hashCodes.add(result);
			}

			// Preferences and channel setup are valid.
			Map<String, Set<SourceParameter>> sourceConfigurations = new LinkedHashMap<String, Set<SourceParameter>>();
			for (Channel channel : preferencesController.getChannels()) {

				if (channel.getSourceFactory() == null)
					continue;

				MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());

				Channel previousChannel = appModel.getChannel(channel.getName());
				boolean isConfigurationChanged = isRestartRequired(channel, previousChannel);
				if (isConfigurationChanged) {
					// The restart flag is set before setup runs and stays set even if setup fails
					// below, so a later save still closes the app.
					appModel.setRestartRequired(true);
					try {
						// TODO: what if setup fails in the middle?
						sourceFactory.setup(preferencesController.getDeviceParameters(sourceFactory.getClass()));
					} catch (final LinkageError e) {
						JavaFxUtil.showSetupAlert(application.getStage(), e);
						return;
					} catch (final UnknownHostException e) {
						JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), e);
						return;
					} catch (final Exception ex) {
						JavaFxUtil.showSetupAlert(application.getStage(), sourceFactory.getClass(), ex);
						return;
					}
				}

				Set<SourceParameter> parameters = preferencesController.getDeviceParameters(sourceFactory.getClass());
				sourceConfigurations.put(sourceFactory.getClass().getSimpleName(), parameters);

			}
			// Stored before the machine check below, so these source settings stay in the model
			// even if saving stops for lack of a machine.
			appModel.getPreferences().setSourceConfigurations(sourceConfigurations);

			if (preferencesController.getMachine() == null) {
				JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error saving preferences"), Messages.m_("Please select a machine!"));
				return;
			}

			// A different machine needs fresh server data. The new machine is selected first,
			// roasts are uploaded and data synced in the background, and the old machine comes
			// back if that fails.
			if (!preferencesController.getMachine().getId().equals(appModel.getPreferences().getSelectedMachineId())) {
				final Machine oldMachine = appModel.getSelectedMachine();

				// change preferences and start loading machine preferences asynchronously!
				appModel.setSelectedMachine(preferencesController.getMachine());

				final ProgressBar progressBar = new ProgressBar();
				progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);

				final Alert alert = new Alert(Alert.AlertType.NONE);
				alert.setResizable(false);
				alert.setHeaderText(Messages.m_("Syncing data ..."));
				alert.getDialogPane().setMinWidth(300);
				alert.getDialogPane().getStylesheets().add(STYLE_SHEET);
				alert.getDialogPane().setContent(progressBar);
				alert.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);

				// Upload then data sync, both blocking, on the roasting manager's executor.
				// Success applies the dialog values and closes the preferences; cancel only logs.
				Task<Void> syncTask = new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						syncService.uploadRoastsBlocking();
						syncService.syncDataBlocking();
						return null;
					}

					@Override
					protected void done() {
						// done() may run on the worker thread, so closing the progress dialog is
						// queued to the FX thread.
						Platform.runLater(() -> alert.close());
					}

					@Override
					protected void succeeded() {
						JavaFxController.this.log.info("Sync done");
						updateAppModel();
						closePreferences(JavaFxController.this.appModel.isRestartRequired());
					}

					@Override
					protected void cancelled() {
						JavaFxController.this.log.info("Cancelled syncing data");
					}

					@Override
					protected void failed() {
						try {
							// get() rethrows the task's failure, which lets the branches below
							// tell a cancellation from a real error.
							this.get();
							log.info("Sync done");
					    } catch (CancellationException ex) {
							log.info("Cancelled syncing data");
					    } catch (Exception ex) {
							// Any sync error restores the previous machine; the user is told a
							// machine change needs a working connection.
							appModel.setSelectedMachine(oldMachine);

							// Only the message is logged when info is enabled; the full stack
							// trace is logged only when info is off but debug is on.
							if (log.isInfoEnabled()) {
								log.info("Error syncing data: " + ex.getMessage());
							} else if (log.isDebugEnabled()) {
								log.debug("Error syncing data", ex);
							}

							Platform.runLater(() -> {
								JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error saving preferences"), Messages.m_("You can only change to a machine with an active internet connection."));
							});
					    }
					}
				};

				// Closing the progress dialog cancels the task and interrupts its thread.
				alert.setOnCloseRequest(e -> cancelSyncTask(syncTask, e));

				this.roastingManager.getExecutor().execute(syncTask);
				// showAndWait blocks this handler until done() closes the dialog or the user
				// cancels it.
				JavaFxUtil.center(JavaFxController.this.preferencesWindow, alert).showAndWait();
			} else {
				// Same machine: values are applied and the dialog closed at once, with no sync.
				updateAppModel();
				closePreferences(appModel.isRestartRequired());
			}

		} catch (final Exception ex) {
			// Any unexpected error also restores the machine that was selected on entry.
			appModel.setSelectedMachine(selectedMachine);

			log.error("Error saving preferences", ex);
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, this.application.getStage(), Messages.m_("Error"), Messages.m_("Error saving preferences") + ": " + ex.getLocalizedMessage());
		}
	}

	/**
	 * Copies the dialog values into the AppModel preferences and writes them as preferences.json
	 * and machine.json to the outbox directory. During ROASTING only the chart axis values are
	 * taken, so units, channels and behaviour cannot change under a running roast.
	 */
	private void updateAppModel() {

		// AppModel contains Preferences from server, preferencesController contains user specified values.
		// Apply them together here.

		com.pelviria.roastingintelligence.Preferences jsonPreferences = this.appModel.getPreferences();

		if (!JavaFxApplicationState.Phase.ROASTING.equals(this.state.getPhase())) {
			// avoid changing or affecting anything while roasting
			if (!preferencesController.getTemperatureUnit().equals(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS))) {
				appModel.setSyncTime(0l);
			}
			jsonPreferences.setLocale(this.preferencesController.getLocale());
			// The locale is also kept in the local preferences under "locale"; a null locale
			// removes that key.
			if (this.preferencesController.getLocale() != null) {
				this.preferences.getPreferences().put("locale", this.preferencesController.getLocale().toString());
			} else {
				this.preferences.getPreferences().remove("locale");
			}
			jsonPreferences.setPreferredUnit(this.preferencesController.getTemperatureUnit());
			jsonPreferences.setPreferredUnit(this.preferencesController.getPressureUnit());
			jsonPreferences.setWeightUnit(this.preferencesController.getWeightUnit());
			jsonPreferences.setRoastValueUnit(this.preferencesController.getRoastValueUnit());
			jsonPreferences.setRoastValue2Unit(this.preferencesController.getRoastValue2Unit());
			jsonPreferences.setCommentingByTemp(this.preferencesController.isCommentingByTempEnabled());
			jsonPreferences.setTimerType(this.preferencesController.getTimerType());
			jsonPreferences.setSoundAlarmOnEventsEnabled(this.preferencesController.isSoundAlarmOnEventsEnabled());
			jsonPreferences.setStopRoastingConfirmationEnabled(this.preferencesController.isStopRoastingConfirmationEnabled());
			jsonPreferences.setCurvePredictionEnabled(this.preferencesController.isCurvePredictionEnabled());
			jsonPreferences.setFirstCrackPredictionEnabled(this.preferencesController.isFirstCrackPredictionEnabled());
			jsonPreferences.setFlickPredictionEnabled(this.preferencesController.isFlickPredictionEnabled());
			jsonPreferences.setBetweenBatchProtocolEnabled(this.preferencesController.isBetweenBatchProtocolEnabled());
			jsonPreferences.setRorSmoothing(this.preferencesController.getRorSmoothing());
			jsonPreferences.setRor(this.preferencesController.getRor());
			jsonPreferences.setReplayEnabled(this.preferencesController.isReplayEnabled());
			jsonPreferences.setResetGasThreshold(this.preferencesController.getResetGasThreshold());
			jsonPreferences.setEventAutoMarking(this.preferencesController.isEventAutoMarkingEnabled());
			jsonPreferences.setAutoDetectionEnabled(this.preferencesController.isAutoDetectionEnabled());
			jsonPreferences.setStartThreshold(this.preferencesController.getStartThreshold());
			jsonPreferences.setEndThreshold(this.preferencesController.getEndThreshold());
			jsonPreferences.setReferenceCommentHistoryHidden(this.preferencesController.isReferenceCommentHistoryHidden());
			jsonPreferences.setGasCurveAsCommentsThreshold(this.preferencesController.getGasCurveAsCommentsThreshold());
			jsonPreferences.setEnabledEventsChart(this.preferencesController.getEnabledEventsChart());
			jsonPreferences.setEnabledEventsSidebar(this.preferencesController.getEnabledEventsSidebar());
			jsonPreferences.setEnabledEventsPopup(this.preferencesController.getEnabledEventsPopup());
			// Only the "gas" and "airflow" pre-fill flags are written, each set by whether the
			// dialog's list contains it.
			jsonPreferences.setPreFill("gas", this.preferencesController.getPreFills().contains("gas"));
			jsonPreferences.setPreFill("airflow", this.preferencesController.getPreFills().contains("airflow"));
			jsonPreferences.setNumCommentsSidebar(this.preferencesController.getNumCommentsSidebar());
			jsonPreferences.setTimeLapseEnabled(this.preferencesController.getTimeLapseEnabled());
			jsonPreferences.setChannels(this.preferencesController.getChannels());
			jsonPreferences.setPrintFontSize(this.preferencesController.getPrintFontSize());
			jsonPreferences.setPrintQrCodePosition(this.preferencesController.getPrintLabelQrCodePosition());
			jsonPreferences.setPrintLabelStyle(this.preferencesController.getPrintLabelStyle());
			jsonPreferences.setPrintLabelMapping(this.preferencesController.getPrintLabelMapping());
		}

		// Axis settings apply in every phase, so they can be changed while roasting.
		jsonPreferences.setTime(this.preferencesController.getChartXAxis());
		jsonPreferences.setMinTemp(this.preferencesController.getChartYAxisMin());
		jsonPreferences.setMaxTemp(this.preferencesController.getChartYAxisMax());
		jsonPreferences.setMinRiseRate(this.preferencesController.getChartRorMin());
		jsonPreferences.setMaxRiseRate(this.preferencesController.getChartRorMax());

		// A write failure is only logged; the in-memory preferences are already updated.
		try {
			JsonWriter jsonWriter = new JsonWriter(this.appModel.getVersion());
			File preferencesFile = new File(this.appModel.getOutboxDirectory(), "preferences.json");
			jsonWriter.write(new FileWriter(preferencesFile, Defaults.CHARSET), this.appModel.getPreferences());
			File machineFile = new File(this.appModel.getOutboxDirectory(), "machine.json");
			jsonWriter.writeMachinePreferences(new FileWriter(machineFile, Defaults.CHARSET), this.appModel.getPreferences());
		} catch (IOException ex) {
			this.log.error("Error storing preferences in outbox", ex);
		}
	}

	/**
	 * A restart-required save stops the ticker, informs the user and closes the application
	 * through close(), which may still ask for confirmation. Otherwise the dialog is hidden and
	 * settingsChanged is fired to every settings listener.
	 */
	private void closePreferences(boolean restartRequired) {
		assert Platform.isFxApplicationThread();

		if (restartRequired) {
			stopTimeline();
			JavaFxUtil.showAlert(Alert.AlertType.INFORMATION,
					this.application.getStage(),
					Messages.m_("Restart required"),
					Messages.m_("Some of the changes will only be applied after a restart of the Roasting intelligence application. The application is closed now."));
			this.preferencesWindow.hide();
			close();
		} else {
			this.preferencesWindow.hide();
			this.appModel.fireSettingsChanged();
		}
	}

	/**
	 * Builds the Account, Roast, optional Links and Help menus. Synchronize is disabled while a
	 * roast is in progress and Measurement values is enabled only then, both through bindings to
	 * the state.
	 */
	private MenuBar createMenuBar() {
		final MenuBar menuBar = new MenuBar();

		final Menu menuAccount = new Menu(Messages.m_("_Account"));

		addMenuItem(menuAccount, Messages.m_("_Synchronize"), "SHORTCUT+D", (e) -> {
			onSynchronizeSelected(e);
		}).disableProperty().bind(this.state.roastInProgressProperty());

		addMenuItem(menuAccount, Messages.m_("_Preferences"), "SHORTCUT+P", (e) -> {
			onPreferencesSelected(e);
		});
		addMenuItem(menuAccount, Messages.m_("_Logout"), null, (e) -> {
			onLogoutSelected(e);
		});
		// On macOS no Exit item is added.
		if (!SystemUtils.IS_OS_MAC) {
			addMenuItem(menuAccount, Messages.m_("_Exit"), null, (e) -> {
				onExitSelected(e);
			});
		}
		menuBar.getMenus().addAll(menuAccount);

		final Menu menuRoast = new Menu(Messages.m_("_Roast"));
		addMenuItem(menuRoast, Messages.m_("Completed roasts"), "SHORTCUT+C", (e) -> {
			onCompletedRoastsSelected(e);
		});
		addMenuItem(menuRoast, Messages.m_("Scheduled roasts"), "SHORTCUT+U", (e) -> {
			onScheduledRoastsSelected(e);
		});
		menuRoast.getItems().add(new SeparatorMenuItem());
		addMenuItem(menuRoast, Messages.m_("Measurement values"), null, (e) -> {
			onMeasurementValuesSelected(e);
		}).disableProperty().bind(this.state.roastInProgressProperty().not());
		menuBar.getMenus().addAll(menuRoast);

		// The Links menu is added only when host services are available, since its items open
		// pages through them.
		if (application.getHostServices() != null) {
			final Menu menuLinks = new Menu(Messages.m_("_Links"));
			for (int i = 0; i < SwingUtil.LINK_URLS.length; i++) {
				// LINK_URLS and LINK_LABELS are read at the same index; each link is resolved
				// against the service URI and captured per iteration for its handler.
				URI uri = this.appModel.getUri().resolve(SwingUtil.LINK_URLS[i]);
				addMenuItem(menuLinks, SwingUtil.LINK_LABELS[i], null, (e) -> {
					onLinkSelected(uri, e);
				});
			}
			menuBar.getMenus().add(menuLinks);
		}

		final Menu menuHelp = new Menu(Messages.m_("_Help"));
		addMenuItem(menuHelp, Messages.m_("Keyboard shortcuts"), null, (e) -> {
			onKeyboardShortcutsSelected(e);
		});
		addMenuItem(menuHelp, Messages.m_("Export log files"), "SHORTCUT+L", (e) -> onExportLogFilesSelected(e));
		addMenuItem(menuHelp, Messages.m_("Online help"), "SHORTCUT+H", (e) -> {
			onOnlineHelpSelected(e);
		});
		menuBar.getMenus().add(menuHelp);

		return menuBar;
	}

	/**
	 * Installs the keyboard shortcuts as a scene event filter, so they are seen in the capture
	 * phase before a focused control can consume the key.
	 */
	private void setupKeyboardShortcuts(Scene scene) {
		final KeyCodeCombination ctrlS = new KeyCodeCombination(KeyCode.S, KeyCombination.SHORTCUT_DOWN);
		final KeyCodeCombination ctrlF = new KeyCodeCombination(KeyCode.F, KeyCombination.SHORTCUT_DOWN);
		final KeyCodeCombination ctrlX = new KeyCodeCombination(KeyCode.X, KeyCombination.SHORTCUT_DOWN);
		final KeyCodeCombination ctrlR = new KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN);
		final KeyCodeCombination ctrl1 = new KeyCodeCombination(KeyCode.DIGIT1, KeyCombination.SHORTCUT_DOWN);
		final KeyCodeCombination ctrl2 = new KeyCodeCombination(KeyCode.DIGIT2, KeyCombination.SHORTCUT_DOWN);
		final KeyCodeCombination ctrl3 = new KeyCodeCombination(KeyCode.DIGIT3, KeyCombination.SHORTCUT_DOWN);
		final KeyCodeCombination arrowUp = new KeyCodeCombination(KeyCode.UP);
		final KeyCodeCombination arrowDown = new KeyCodeCombination(KeyCode.DOWN);
		final KeyCodeCombination add = new KeyCodeCombination(KeyCode.ADD);
		final KeyCodeCombination subtract = new KeyCodeCombination(KeyCode.SUBTRACT);

		scene.addEventFilter(KeyEvent.KEY_PRESSED, (e) -> onShortcutKeyPressed(ctrlR, ctrlS, ctrl1, ctrl2, ctrl3, ctrlX, ctrlF, add, arrowUp, subtract, arrowDown, e));
	}

	/**
	 * Reloads the single info panel with the given roast and titles the window with the lot's id
	 * tag. Size limits are applied only when the window is not yet showing; on Windows they are
	 * set after show().
	 */
	private void showRoastInfo(Roast roast) {
		roastInfoPanel.init(appModel, roast);
		roastInfoWindow.setTitle(roast.getLot().getIdTag());
		roastInfoWindow.toFront();
		if (! roastInfoWindow.isShowing()) {
			Runnable r = () -> {
				roastInfoWindow.setMinWidth(600);
				roastInfoWindow.setMinHeight(300);
				roastInfoWindow.setMaxWidth(800);
				roastInfoWindow.setMaxHeight(600);
			};
			if (! SystemUtils.IS_OS_WINDOWS) {
				r.run();
			}
			roastInfoWindow.show();
			if (SystemUtils.IS_OS_WINDOWS) {
				Platform.runLater(r);
			}
		}
	}

	/**
	 * Both legacy print paths hand the roasts to the Swing controller on the AWT event thread.
	 */
	private void printRoastLegacy(Roast roast) {
		EventQueue.invokeLater(() -> {
			swingController.printRoastCustom(roast);
		});
	}

	private void printRoastsLegacy(Roast... roasts) {
		EventQueue.invokeLater(() -> {
			swingController.printRoastsBulk(roasts);
		});
	}

	/**
	 * Shows a print preview of one label at the page size from the print window. Landscape swaps
	 * width and height. The QR margin factor is 0.2 + (baseFontSize - 6) * 0.01, so size 10 gives
	 * 0.24.
	 */
	private void previewRoast(Map<String, RoastLabel.RoastLabelData> data, Integer baseFontSize) {
		boolean portraitMode = PageOrientation.PORTRAIT.equals(printWindowController.getOrientation());
		double pageWidth = portraitMode ? printWindowController.getWidth() : printWindowController.getHeight();
		double pageHeight = portraitMode ? printWindowController.getHeight() : printWindowController.getWidth();

		RoastLabel roastLabel = new RoastLabel(data, new QrCodeRenderer(100, 100, 0.2 + (baseFontSize - 6) * 0.01));
		roastLabel.setPrefWidth(pageWidth);
		roastLabel.setPrefHeight(pageHeight);

		Runnable r = () -> {
			roastLabel.setMinWidth(pageWidth);
			roastLabel.setMinHeight(pageHeight);
			roastLabel.setMaxWidth(pageWidth);
			roastLabel.setMaxHeight(pageHeight);
		};
		// On non-Windows systems the label is fixed to the page size now; on Windows this is
		// deferred until after the window is shown.
		if (! SystemUtils.IS_OS_WINDOWS) {
			r.run();
		}

		// Small pages are enlarged for the screen: width under 100 scales by 4, under 200 by 3,
		// under 300 by 2, otherwise 1. A 150-wide page is shown three times larger, in a 450-wide
		// window.
		double scaleFactor = 1;
		if (pageWidth < 100) {
			scaleFactor = 4;
		} else if (pageWidth < 200) {
			scaleFactor = 3;
		} else if (pageWidth < 300) {
			scaleFactor = 2;
		}

		roastLabel.getTransforms().add(Scale.scale(scaleFactor, scaleFactor));
		if (PageOrientation.REVERSE_LANDSCAPE.equals(printWindowController.getOrientation())) {
			// Reverse landscape is shown upside down, rotated 180 degrees about the page center.
			roastLabel.getTransforms().add(Rotate.rotate(180, pageWidth / 2, pageHeight / 2));
		}

		Stage window = new Stage();
		window.initOwner(application.getStage());
		window.initModality(Modality.APPLICATION_MODAL);
		window.setTitle(Messages.m_("Print preview"));

		window.setMinWidth(pageWidth * scaleFactor);
		window.setWidth(pageWidth * scaleFactor);

		window.setMinHeight(pageHeight * scaleFactor);
		window.setHeight(pageHeight * scaleFactor);

		window.setScene(new Scene(new AnchorPane(roastLabel)));
		window.getScene().getStylesheets().add(STYLE_SHEET);
		// Font size is baseFontSize * 0.29 pt before scaling, so size 10 becomes 2.9 pt.
		window.getScene().getRoot().setStyle(String.format("-fx-font-size: %spt", baseFontSize * 0.29));
		window.show();

		if (SystemUtils.IS_OS_WINDOWS) {
			Platform.runLater(r);
		}
	}

	/**
	 * Prints each region as one page on the roasting manager's executor and ends the job after the
	 * last page. A page that fails to print is skipped without logging; the job is still ended.
	 */
	private void printRegions(final PrinterJob printerJob, Region... regions) {
		roastingManager.getExecutor().submit(() -> {
			for (Region region : regions) {
				if (printerJob.printPage(region)) {
					PrintResolution resolution = printerJob.getJobSettings().getPrintResolution();
					PageLayout pageLayout = printerJob.getJobSettings().getPageLayout();
					log.info(String.format("Printing %s %s x %s to %s %s x %s w/ print res %s x %s",
							region.getClass().getSimpleName(),
							region.getWidth(), region.getHeight(),
							pageLayout.getPaper(),
							pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight(),
							resolution.getFeedResolution(), resolution.getCrossFeedResolution()));
				}
			}
			if (printerJob.endJob()) {
				log.info("Printing done");
			}
		});
	}

	/**
	 * Prints the roasts through the system print dialog. The job offers pages 1 to n, one per
	 * roast, on a custom paper with zero margins taken from the print window's size and
	 * orientation.
	 */
	private void printRoasts(AppModel model, Roast... roasts) {
		Platform.runLater(() -> {
			PrinterJob printerJob = PrinterJob.createPrinterJob();
			String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
			if (roasts.length > 1) {
				jobName += " + " + (roasts.length - 1);
			}
			printerJob.getJobSettings().setJobName(jobName);

			// With 3 roasts the range is 1 to 3; if the user then picks pages 2 to 3, the loop
			// below prints roasts[1] and roasts[2].
			printerJob.getJobSettings().setPageRanges(new PageRange[] { new PageRange(1, roasts.length) });

			final Paper paper = PrintHelper.createPaper("CustomLabel",
					printWindowController.getWidth(), printWindowController.getHeight(),
					JavaFxUtil.toPrintUnit(printWindowController.getUnit()));
			PageLayout pageLayout = printerJob.getPrinter().createPageLayout(paper,
					printWindowController.getOrientation(), 0, 0, 0, 0);
			printerJob.getJobSettings().setPageLayout(pageLayout);

			if (printerJob.showPrintDialog(application.getStage())) {
				final List<RoastLabel> labels = new ArrayList<>();
				pageLayout = printerJob.getJobSettings().getPageLayout();
				for (final PageRange range : printerJob.getJobSettings().getPageRanges()) {
					// Page numbers are 1-based and the roasts array is 0-based, hence the minus
					// one.
					for (int i = range.getStartPage() - 1; i < range.getEndPage(); i++) {
						Roast roast = roasts[i];

						RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast),
								new QrCodeRenderer(model.getPreferences().getPrintFontSize() * 30,
										model.getPreferences().getPrintFontSize() * 30, 0.25));
						roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
						roastLabel.setPrefHeight(pageLayout.getPrintableHeight());

						Scene scene = new Scene(new AnchorPane(roastLabel), pageLayout.getPrintableWidth(),
								pageLayout.getPrintableHeight());
						scene.getStylesheets().add(STYLE_SHEET);
						scene.getRoot().setStyle(String.format("-fx-font-size: %spt",
								model.getPreferences().getPrintFontSize()));

						Stage stage = new Stage();
						stage.setScene(scene);

						// Showing and hiding a throwaway stage applies CSS and lays the label out
						// before it is printed.
						stage.show();
						stage.hide();

						labels.add(roastLabel);
					}
				}

				printRegions(printerJob, labels.toArray(new Region[labels.size()]));
			}
		});
	}

	private void printRoastsCustom(Roast... roasts) {
		printRoastsCustom(appModel, roasts);
	}

	/**
	 * Opens the custom print dialog for the roasts; must run on the FX thread. Printer,
	 * orientation and label size default to what onPrintCustom stored last time; showAndWait
	 * blocks until the dialog is closed.
	 */
	private void printRoastsCustom(AppModel model, Roast... roasts) {
		assert Platform.isFxApplicationThread();

		final double width = 500;

		printWindow.sizeToScene();
		printWindow.setMinWidth(width);
		printWindow.setWidth(width);

		// On Windows the size is applied again after showing, and a window above the screen top is
		// moved back to y 0.
		if (SystemUtils.IS_OS_WINDOWS) {
			Platform.runLater(() -> {
				printWindow.sizeToScene();
				printWindow.setMinWidth(width);
				printWindow.setWidth(width);
				if (printWindow.getY() < 0) {
					printWindow.setY(0);
				}
			});
		}

		printWindowController.init(Printer.getAllPrinters());

		PrinterJob defaultPrinterJob = null;
		String orientation = preferences.getPreferences().get("PrinterJob.orientation", PageOrientation.PORTRAIT.name());
		printWindowController.setOrientation(PageOrientation.valueOf(orientation));
		// Printer selection falls back in order: the printer saved by name, the system default
		// printer, a job on the default printer, then the first printer found. With none, an error
		// is shown and the dialog is not opened.
		String printerName = preferences.getPreferences().get("PrinterJob.printer", null);
		Printer defaultPrinter = Printer.getAllPrinters().stream()
				.filter(p -> p.getName().equals(printerName))
				.findFirst()
				.orElse(null);
		if (defaultPrinter == null) {
			defaultPrinter = Printer.getDefaultPrinter();
		}
		if (defaultPrinter != null) {
			defaultPrinterJob = PrinterJob.createPrinterJob(defaultPrinter);
			printWindowController.setSelectedPrinter(defaultPrinter);
		}

		if (defaultPrinterJob == null) {
			defaultPrinterJob = PrinterJob.createPrinterJob();
			if (defaultPrinterJob == null) {
				defaultPrinterJob = Printer.getAllPrinters().stream()
						.findFirst()
						.map(PrinterJob::createPrinterJob)
						.orElse(null);
				if (defaultPrinterJob == null) {
					JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(),
							Messages.m_("Error"),
							Messages.m_("No printer found!")
					);
					return;
				}
			}
		}

		double labelWidth = preferences.getPreferences().getDouble("PrintDialog.pageFormat.width", -1);
		double labelHeight = preferences.getPreferences().getDouble("PrintDialog.pageFormat.height", -1);
		// Saved label size wins. Otherwise the default printer's paper, given in points (72 per
		// inch), is converted to the dialog's unit and rounded half to even with 0 decimals:
		// Letter is 612 by 792 pt, that is 8.5 by 11 in, which becomes 8 by 11 in inches or 216 by
		// 279 in millimetres.
		if (labelWidth > 0 && labelHeight > 0) {
			printWindowController.setWidth(labelWidth);
			printWindowController.setHeight(labelHeight);
		} else { // use defaults
			if (defaultPrinter != null) {
				final Paper paper = defaultPrinter.getDefaultPageLayout().getPaper();
				Measure w = new Measure(paper.getWidth() / 72d, Unit.IN);
				Measure h = new Measure(paper.getHeight() / 72d, Unit.IN);
				printWindowController.setWidth(MathUtil.roundHalfToEven(w.toUnit(printWindowController.getUnit()).getAmount(), 0));
				printWindowController.setHeight(MathUtil.roundHalfToEven(h.toUnit(printWindowController.getUnit()).getAmount(), 0));
			}
		}

		printWindowController.setOnSwitchToSystemDialogue((e) -> onSwitchToSystemDialogue(model, roasts, e));

		printWindowController.setOnPreview((e) -> onPrintPreview(model, roasts, e));

		printWindowController.setOnPrint((e) -> onPrintCustom(roasts, model, e));

		printWindow.showAndWait();
	}

	/**
	 * Context menu of the bulk print button; both items print only the selected roasts.
	 */
	private ContextMenu createBulkPrintContextMenu() {
		MenuItem printBulk = new MenuItem(Messages.m_("Print selected"));
		printBulk.setOnAction((e) -> printSelectedCustom(e));

		MenuItem printBulkBeta = new MenuItem(Messages.m_("Print selected (legacy)"));
		printBulkBeta.setOnAction((e) -> printSelectedLegacy(e));

		return new ContextMenu(printBulk, printBulkBeta);
	}

	/**
	 * Builds the finish panel, the preferences, roast-info and print windows, and the main panel
	 * with its menu bar. It needs the application stage as owner of the modal windows and runs
	 * once, from proceedLogin.
	 */
	private void initComponents() {
		finishPanel = new FinishPanel();
		// These values are set before the listeners below are added, so they do not move chart
		// markers or touch a between-batch model that does not exist yet.
		finishPanel.setStartTime(0L);
		finishPanel.setEndTime(0L);

		finishPanel.startTimeProperty().addListener((observable, oldValue, newValue) ->
				onStartTimeChanged(observable, oldValue, newValue));
		finishPanel.endTimeProperty().addListener((observable, oldValue, newValue) ->
				onEndTimeChanged(observable, oldValue, newValue));
		// A second end-time listener keeps the between-batch offset in step with the chosen roast
		// end.
		finishPanel.endTimeProperty().addListener((s, o, n) -> updateOffsetOnEndChange(s, o, n));

		FXMLLoader fxmlLoader = loadPage("layout/PreferencesWindow.fxml");
		preferencesController = (PreferencesWindowController) fxmlLoader.getController();
		preferencesController.setConnection(syncService.getConnection());
		// The preferences dialog prints through the same custom print path as the production list.
		preferencesController.setPrintFunction((m, r) -> printRoastsCustom(m, r));

		preferencesWindow = new Stage();
		preferencesWindow.initOwner(application.getStage());
		preferencesWindow.initModality(Modality.APPLICATION_MODAL);
		preferencesWindow.setTitle(Messages.m_("Preferences"));

		preferencesWindow.setMinWidth(700);
		preferencesWindow.setMinHeight(500);

		preferencesWindow.setScene(new Scene((Parent) fxmlLoader.getRoot()));
		preferencesWindow.getScene().getStylesheets().add(STYLE_SHEET);

		roastInfoWindow = new ButtonBarWindow().withButton(Messages.m_("Close"),
				(e) -> onRoastInfoClose(e));
		roastInfoWindow.initModality(Modality.NONE);
		roastInfoWindow.setAlwaysOnTop(false);
		roastInfoWindow.getRoot().setCenter(roastInfoPanel);

		JavaFxUtil.reverseButtonBars(roastInfoWindow.getRoot());

		fxmlLoader = loadPage("layout/PrintWindow.fxml");
		printWindowController = (PrintWindowController) fxmlLoader.getController();

		printWindow = new Stage();
		printWindow.initOwner(application.getStage());
		printWindow.initModality(Modality.APPLICATION_MODAL);
		printWindow.setTitle(Messages.m_("Print"));

		printWindow.setMinWidth(500);
		printWindow.setMinHeight(200);

		printWindow.setScene(new Scene((Parent) fxmlLoader.getRoot()));
		printWindow.getScene().getStylesheets().add(STYLE_SHEET);

		FXMLLoader mainPanelLoader = loadPage("layout/MainPanel.fxml");
		mainPanelController = (MainPanelController) mainPanelLoader.getController();
		mainPanelController.setMessageListener(this);

		mainPanel = (BorderPane) mainPanelLoader.getRoot();
		mainPanel.setTop(createMenuBar());
	}

	/**
	 * Marks the app as running on a touch screen at the first touch event and then removes itself,
	 * so it fires only once per scene. createChartPanel reads the flag to block touch gestures on
	 * charts built afterwards.
	 */
	private class TouchScreenDetector implements EventHandler<TouchEvent> {

		private final Scene scene;

		TouchScreenDetector(Scene scene) {
			this.scene = scene;
		}

		@Override
		public void handle(TouchEvent event) {
			JavaFxUtil.setTouchScreenDetected(true);
			this.scene.removeEventFilter(TouchEvent.ANY, this);
		}
	}

	/**
	 * Builds the main window after a successful login. It creates the measurement hub, registers
	 * this controller with the models, wires the panels and controls, shows the start panel,
	 * starts measuring and syncing and starts the one-second ticker. start() must have run first,
	 * since its setup warnings are used here.
	 */
	public void proceedLogin() {
		// The stage stays hidden while it is made resizable and the main scene is built.
		this.application.getStage().hide();
		this.application.getStage().setResizable(true);
		this.application.getStage().setMinWidth(700.0);
		this.application.getStage().setMinHeight(500.0);
		this.application.getStage().widthProperty().addListener((observable, oldValue, newValue) ->
			onChannelPanelWidthChanged(observable, oldValue, newValue));

		try {
			Set<MeasurementSourceFactory> sourceFactories = RoastingIntelligenceApp
				.retrieveService(MeasurementSourceFactory.class);
			// The hub gets every measurement source factory found as a service, and this
			// controller as its listener.
			this.measurementHub = new MeasurementHub(this.roastingManager, this.appModel, sourceFactories, this);
		} catch (IOException ex) {
			throw new RuntimeException("Error setting up measurement sources", ex);
		}
		// This controller registers as a settings listener before the hub, then for sync data,
		// roasting events and AppModel changes.
		this.appModel.addSettingsListener(this);
		this.appModel.addSettingsListener(this.measurementHub);
		this.appModel.addCsarDataListener(this);
		this.roastingManager.addRoastingListener(this);
		this.appModel.addObserver(this);

		initComponents();
		this.mainPanelController.getProductionList().setCellFactory(list -> createProductionCell(list));
		this.mainPanelController.getBulkActionPanel().disableProperty()
			.bind(this.productionEditor.visibleProperty());
		this.mainPanelController.getBulkSelectButton().setOnAction(event -> onToggleSelectAll(event));

		this.mainPanelController.getTasksPanel().getListView().setOnEditCommit(event -> onTasksEditCommit(event));

		ContextMenu printMenu = createBulkPrintContextMenu();
		this.mainPanelController.getBulkPrintButton().setOnAction(event -> onBulkPrintMenuAction(printMenu, event));
		this.mainPanelController.workerProperty().addListener((observable, oldValue, newValue) ->
			onRoastingPersonChanged(observable, oldValue, newValue));
		// Picking a scheduled roast in the production list selects it, but not while a roast runs
		// or while the list is disabled. Unselecting the current schedule clears it, and picking a
		// roast row does nothing here.
		this.mainPanelController.getProductionList().getSelectionModel().selectedItemProperty().addListener((v, o, n) -> {
			if (this.state.getRoastInProgress()) {
				return;
			}
			if (this.mainPanelController.getProductionList().isDisabled()) {
				return;
			}

			// In case the user unselected the currently selected schedule, reset the selection
			if (n == null && o == this.appModel.getCurrentScheduled()) {
				resetSchedule();
				return;
			}
			if (!(n instanceof Scheduled)) {
				return;
			}

			Scheduled selectedSchedule = (Scheduled) n;
			log.info("Selected scheduled id " + selectedSchedule.getId());
			selectSchedule(selectedSchedule);

		});

		this.appModel.addSettingsListener(this.mainPanelController);

		// The air slider uses drum pressure when that channel is active and airflow otherwise; gas
		// and drum speed have their own sliders.
		String airMeasurement = this.appModel.isChannelActive("drumPressureControl") ? "drumPressureControl" : "airflowControl";
		for (String controlMeasurement : new String[] { "gasControl", airMeasurement, "drumSpeedControl" }) {
			if (this.appModel.isChannelActive(controlMeasurement)) {
				ControlSlider control;
				switch (controlMeasurement) {
					case "airflowControl":
					case "drumPressureControl":
						control = this.mainPanelController.getAirflowControl();
						break;
					case "drumSpeedControl":
						control = this.mainPanelController.getSpeedControl();
						break;
					default:
						control = this.mainPanelController.getGasControl();
						break;
				}
				// A slider is wired to the first source that can write, reports a unit for the
				// measurement and matches the factory configured for that channel. Without such a
				// source the slider is not connected and gets no settings updates.
				this.measurementHub.getMeasurementSources().stream()
					.filter(s -> (s instanceof MeasurementReaderWriter) && (s.getFactory().getUnit(controlMeasurement) != null)
						&& this.appModel.getChannel(controlMeasurement).getSourceFactory().equals(s.getFactory().getClass()))
					.findFirst().ifPresent(s -> {
						this.appModel.addSettingsListener(control);
						control.setSource((MeasurementReaderWriter) s, controlMeasurement,
							s.getFactory().getUnit(controlMeasurement));
					});
			}
		}

		this.mainPanelController.getReplaySwitch().visibleProperty()
			.bind(this.state.replayStartedProperty().and(this.state.roastInProgressProperty()));
		this.mainPanelController.getReplaySwitch().onProperty().bindBidirectional(this.state.replayingProperty());
		// Replay is offered only when replay is enabled, the gas slider is configured, the
		// selected profile has a reference holding a "gasControl" curve, and a gas, airflow or
		// drum-pressure control channel is active. The inner binding is recomputed only when the
		// selected profile changes.
		this.state.replayAvailableProperty()
			.bind(this.state.replayEnabledProperty()
				.and(this.mainPanelController.getGasControl().configuredProperty())
				.and(Bindings.createBooleanBinding(() -> {
					Profile profile = mainPanelController.getProfileSearch().selectedItemProperty().get();
					return profile != null && this.appModel.getReferences().get(profile.getId()) != null
						&& this.appModel.getReferences().get(profile.getId()).getCurves().containsKey("gasControl")
						&& (this.appModel.isChannelActive("gasControl")
							|| this.appModel.isChannelActive("airflowControl")
							|| this.appModel.isChannelActive("drumPressureControl"));
				}, this.mainPanelController.getProfileSearch().selectedItemProperty())));

		// The title suffix is the version system property, or "0.0" when it is absent, plus " -
		// Demo" in demo mode and " - " plus the instance property when that is set.
		String titleSuffix = System.getProperty("org.pelviria.roastingintelligence.version");
		titleSuffix = titleSuffix == null ? "0.0" : titleSuffix.trim();
		titleSuffix = titleSuffix + (this.appModel.isDemoMode() ? " - Demo" : "");
		String instance = System.getProperty("org.pelviria.roastingintelligence.instance");
		if (instance != null) {
			titleSuffix = titleSuffix + " - " + instance;
		}
		this.application.getStage().hide();
		Scene scene = this.application.switchScene(titleSuffix, this.mainPanel);
		this.application.getStage().show();
		restoreScenePreferencesWithWorkaround(this.application.getStage(), "RoastingIntelligenceFrame");
		scene.addEventFilter(TouchEvent.ANY, new TouchScreenDetector(scene));
		scene.setOnKeyPressed(event -> onKeyPressed(event));
		scene.setOnKeyReleased(event -> onKeyReleased(event));
		setupKeyboardShortcuts(scene);
		// Restores the lots picked for the last roast; a missing value becomes an empty array so
		// later code needs no null check.
		this.selectedLotIds = this.preferences.getArray("RoastingStartPanel.selectedLots", Long[].class);
		if (this.selectedLotIds == null) {
			this.selectedLotIds = new Long[0];
		}

		this.mainPanelController.getProfileSearch().selectedItemProperty()
			.addListener((ChangeListener<? super Profile>) (observable, oldValue,
															newValue) -> onStartProfileChanged(observable, oldValue, newValue));

		TicketPanel ticketPanel = new TicketPanel();
		ticketPanel.getSubmitButton().setOnAction(event -> onTicketSubmitted(ticketPanel, event));

		this.ticketPopOver = new PopOver(ticketPanel);
		this.ticketPopOver.getRoot().getStylesheets().add(STYLE_SHEET);
		this.ticketPopOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_LEFT);
		this.ticketPopOver.setAutoHide(true);
		this.ticketPopOver.setTitle("");
		// The comments menu button is visible only while a roast is in progress.
		this.mainPanelController.getCommentsSideMenuButton().visibleProperty()
			.bind(this.state.roastInProgressProperty());

		this.mainPanelController.getSupportButton().setOnAction(event -> onSupportButtonAction(event));

		this.mainPanelController.getBetweenBatchRestartButton().setOnAction(this::resetBetweenBatchLog);

		this.profilePopOver = new PopOver();
		this.profilePopOver.getRoot().getStylesheets().add(STYLE_SHEET);
		this.profilePopOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_LEFT);
		this.profilePopOver.setAutoHide(true);
		this.profilePopOver.setTitle("");

		this.mainPanelController.getSmartPredictionsSwitchToggle().onProperty().addListener((observable, oldValue, newValue) ->
			onSmartPredictionsChanged(observable, oldValue, newValue));
		this.mainPanelController.getSmartPredictionsSwitchToggle().disableProperty()
			.bind(this.state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));

		// The start panel is set up before the hub starts, and the settings event then pushes the
		// current preferences to every registered listener.
		switchToStartPanel();
		this.measurementHub.start();
		this.appModel.fireSettingsChanged();
		this.syncService.addMessageListener(this);

		this.appModel.activate();
		// Fills the UI from the data already held locally before any server sync finishes.
		dataReceived(this.appModel.getWorkers(), this.appModel.getProfiles().values(), this.appModel.getLots().values());
		// With stored credentials, machines are loaded, pending roasts uploaded, data synced
		// without blocking and tasks loaded; any failure aborts startup as an unchecked exception.
		if (this.appModel.areCredentialsSet()) {
			try {
				this.syncService.loadMachines();
				this.syncService.uploadRoasts();
				this.syncService.syncDataNonBlocking();
				syncTasks();
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		this.syncService.execute(new VersionChecker(this, this.appModel.getVersion()));
		startTimeline();

		// Registered only now, so the start panel setup above does not trigger status updates.
		this.state.roastInProgressProperty().addListener((observable, oldValue, newValue) ->
			onRoastingActiveChanged(observable, oldValue, newValue));

		// Setup warnings are shown together, separated by blank lines, in one panel that the user
		// can close.
		if (!this.setupWarnings.isEmpty()) {
			Button closeButton = new Button();
			closeButton.setAlignment(Pos.TOP_LEFT);
			closeButton.setGraphic(new ImageView(JavaFxUtil.ICON_CLOSE_GREY));
			closeButton.getStyleClass().add("button--transparent");
			MessageBox warningPanel = this.mainPanelController.showMessagePanel(this.setupWarnings.stream().collect(Collectors.joining("\n\n")).toString(),
					"info-message--warning", closeButton);
			closeButton.setOnAction(event -> onWarningDismissed(warningPanel, event));
		}

		Date now = new Date();
		GregorianCalendar thersholdDate = new GregorianCalendar(2024, 5, 30);
		thersholdDate.setTimeZone(TimeZone.getTimeZone("UTC"));
		// The announcement panel gets a close button only while the current time is before a fixed
		// cut-off; after it, the panel is shown without one and cannot be dismissed.
		Button closeButton = null;
		if (now.compareTo(thersholdDate.getTime()) < 0) {
			closeButton = new Button();
			closeButton.setAlignment(Pos.TOP_LEFT);
			closeButton.setGraphic(new ImageView(JavaFxUtil.ICON_CLOSE_GREY));
			closeButton.getStyleClass().add("button--transparent");
		}
		MessageBox ri5ReleasePanel = this.mainPanelController.showMessagePanel(
		"You can still use Roasting Intelligence 4 for a limited time, but be sure to download the new program before 30 June 2024 from https://download.vendor.example.",
				"info-message--warning", closeButton);
		ri5ReleasePanel.setTitle("We have released Roasting Intelligence 5! Get ready to enjoy our newly updated program!");
		if (closeButton != null) {
			closeButton.setOnAction(event -> onRi5ReleaseDismissed(ri5ReleasePanel, event));
		}

		// Toggling the replay switch pauses or resumes every running replayer.
		this.state.replayingProperty().addListener((observable, oldValue, newValue) ->
			onReplayPauseChanged(observable, oldValue, newValue));
		this.application.getStage().show();
		// The handler runs when the stage is next shown and moves focus to the main panel.
		this.application.getStage().setOnShown(event -> focusMainPanel(event));
	}

	/**
	 * Resets the UI to the setup screen and drops the current roast; must run on the FX thread. It
	 * runs at login, after finishing and after aborting. The roast model is removed from the hub
	 * and moved to previousRoastingModel, and the buttons are rebound to start or replay.
	 */
	private void switchToStartPanel() {
		assert Platform.isFxApplicationThread();
		// The model may still be null on the first call from proceedLogin.
		this.measurementHub.removeModel(this.roastingModel);
		SwingUtilities.invokeLater(() -> {
			if (this.curvesFrame != null) {
				if (this.curvesFrame.isVisible()) {
					// An open measurement window is closed now and reopened on the Swing thread
					// once the next roast has started, through the startingActions queue.
					this.startingActions.add(() -> {
						SwingUtilities.invokeLater(this::showMeasurementWindow);
					});
				}
				this.curvesFrame.dispose();
				this.curvesFrame = null;
			}
		});
		if (this.mainPanelController.isSlidingPanelOut()
			&& !this.mainPanelController.getProductionPanel().isVisible()) {
			this.mainPanelController.toggleSlidingPanel(this.mainPanelController.getProductionPanel());
		}
		if (this.commentPopOver != null) {
			this.commentPopOver.hide();
			this.commentPopOver = null;
		}
		this.previousRoastingModel = this.roastingModel;
		this.roastingModel = null;
		this.swingController.setRoastingModel(null);

		this.state.setPhase(JavaFxApplicationState.Phase.SETUP);
		this.mainPanelController.getCenterPanel().setLeft(null);
		this.mainPanelController.getCenterPanel().setCenter(this.mainPanelController.getStartPanel());
		this.mainPanelController.getMessagePanel().setVisible(true);
		this.mainPanelController.getMessagePanel().setManaged(true);
		this.mainPanelController.getReferencePanel().setVisible(false);
		this.mainPanelController.getReferencePanel().setManaged(false);
		this.mainPanelController.getCommentsPanel().setVisible(false);
		this.mainPanelController.getCommentsPanel().setManaged(false);
		this.mainPanelController.getSmartPredictionsSwitchPanel().setVisible(false);
		this.mainPanelController.getSmartPredictionsSwitchPanel().setManaged(false);
		// Unbinding detaches the last roast's prediction listeners from the toggle so switching it
		// no longer affects them.
		if (this.curvePredictionEnabledProperty != null) {
			this.curvePredictionEnabledProperty.unbind();
		}
		if (this.firstCrackPredictionEnabledProperty != null) {
			this.firstCrackPredictionEnabledProperty.unbind();
		}
		if (this.flickPredictionEnabledProperty != null) {
			this.flickPredictionEnabledProperty.unbind();
		}
		// With replay available the primary button replays and the secondary starts; otherwise the
		// primary starts.
		JavaFxUtil.bindButtonToBoolean(this.mainPanelController.getPrimaryButton(), this.state.replayAvailableProperty(), JavaFxUtil.ICON_REPLAY,
				Messages.m_("Replay"), (event) -> onReplayRequested(event),
				JavaFxUtil.ICON_START_WHITE, Messages.m_("Start"), (event) -> onStartRequested(event));
		JavaFxUtil.bindButtonToBoolean(this.mainPanelController.getSecondaryButton(), this.state.replayAvailableProperty(), JavaFxUtil.ICON_START,
				Messages.m_("Start"), (event) -> onStartRequestedSecondary(event));
		// Mouse clicks on the primary button go through onPrimaryClickOverride, which handles the
		// connection override.
		this.mainPanelController.getPrimaryButton().setOnMouseClicked((e) -> onPrimaryClickOverride(e));
		this.mainPanelController.getSyncButton().setOnAction(e -> onSyncRequested(e));

		this.mainPanelController.getSourceStatusPanel().setVisible(true);
		this.mainPanelController.getSourceStatusPanel().setManaged(true);
		this.mainPanelController.getTimerPanel().setVisible(false);
		this.mainPanelController.getSecondaryTimerLabel().setVisible(false);
		this.mainPanelController.getPercentageLabel().setVisible(false);
		this.mainPanelController.getCommentConfigurationButton().setOnAction((event) -> onChartPreferencesRequested(event));
		this.mainPanelController.getUpcomingCommentsPanel().getChildren().clear();
		if (this.mainPanelController.getSlidingPanel().getTranslateX() < 0.0) {
			this.mainPanelController.toggleSlidingPanel(this.mainPanelController.getProductionPanel());
		}
		// A between-batch period still running (after a finished roast) keeps its chart comment
		// popup.
		if(this.appModel.getBetweenBatchModel() != null) {
			PopOverHandler<CommentPopup> betweenBatchEventHandler =
					new PopOverHandler<CommentPopup>(
							new CommentPopup(appModel, this.appModel.getBetweenBatchModel()),
							this::showBetweenBatchCommentPopup
					);
			mainPanelController.setBetweenBatchChartHandler(betweenBatchEventHandler);
		}
		resetProfiles();
		// Preselects the lots used last time on the start panel.
		this.mainPanelController.resetLots(this.appModel, this.selectedLotIds);
		// Without a machine or with no channels on it, a panel asks the user to open the machine
		// preferences.
		if (this.appModel.getSelectedMachine() == null || this.appModel.getSelectedMachine().getChannels() == null
				|| this.appModel.getSelectedMachine().getChannels().length == 0) {
			this.mainPanelController.showMachineErrorPanel(event -> {
				showMachinePreferences(event);
			});
		}
	}

	/**
	 * Flick prediction needs both first-crack and flick prediction enabled and both a
	 * "beanTemperature" and a "gas" curve in the current roast; roastingModel must be non-null.
	 */
	private boolean isFlickPredictionPossible() {
		return (this.appModel.getPreferences().isFirstCrackPredictionEnabled()
				&& this.appModel.getPreferences().isFlickPredictionEnabled()
				&& this.roastingModel.getCurves().containsKey("beanTemperature")
				&& this.roastingModel.getCurves().containsKey("gas"));
	}

	/**
	 * Rearrange the UI for the roasting progress screen.
	 */
	private void switchToProgressPanel() {
		// Builds the chart and the prediction listeners for the new roast and turns the buttons
		// into Stop or Force start plus Abort. It needs roastingModel set and runs from
		// startRoasting before the observers and starting actions are added.
		assert Platform.isFxApplicationThread();

		// createChartPanel replaces roastingChart, which the loop below fills.
		chartPanel = createChartPanel();

		CommentPopup commentPopup = new CommentPopup(appModel, roastingModel);
		if (roastingModel.getAppModel().getPreferences().isCommentingByTemp()) {
			// With commenting by temperature the popup also offers a temperature field in the
			// preferred unit.
			commentPopup.initTempInput(roastingModel.getAppModel().getPreferences().getPreferredUnit(Unit.CELSIUS));
		}
		commentPopup.setCommentValueProvider(new CommentPopup.RoastingModelValueProvider(roastingModel));

		commentPopOver = new PopOverHandler<>(commentPopup, this::showCommentPopup);
		// The handler needs both press and release to open the comment popup at the click.
		chartPanel.addEventHandler(MouseEvent.MOUSE_PRESSED, commentPopOver);
		chartPanel.addEventHandler(MouseEvent.MOUSE_RELEASED, commentPopOver);

		// Restores the smart-predictions toggle to its last stored value, true when none is
		// stored.
		mainPanelController.getSmartPredictionsSwitchToggle().onProperty().set(
				preferences.getPreferences().getBoolean("smartPredictionsEnabled", true));

		for (Channel channel : appModel.getVisibleChannels(Channel.Visibility.CHART)) {
			CurveModel curveModel = roastingModel.getCurveModel(channel);
			// Each chart-visible channel draws its curve in its colour, and when RoR is enabled
			// the rise rate in a brighter shade on the secondary axis.
			roastingChart.putPrimaryCurveModel(curveModel, channel.getColor());
			CurveModel riseRateModel = null;
			if (channel.isRorEnabled()) {
				riseRateModel = roastingModel.getRorModel(channel);
				roastingChart.putSecondaryCurveModel(riseRateModel, channel.getColor().brighter());
			}

			// Curve prediction is attached only to "beanTemperature", and only when it is enabled
			// with a positive request interval. The interval is in seconds, so 5 becomes 5000 ms
			// for the listener.
			if (appModel.getPreferences().isCurvePredictionEnabled()
					&& appModel.getPreferences().getCurvePredictionRequestInterval() > 0
					&& curveModel.getName().equals("beanTemperature")) {
				roastingChart.setPredictionColor(channel.getColor());
				StandardCurveModel predictionModel = new StandardCurveModel("beanTemperaturePrediction",
						curveModel.getUnit());
				final CurvePredictionListener predictionListener = new CurvePredictionListener(
						roastingManager, roastingModel, predictionModel);
				predictionListener.setRequestInterval(
						appModel.getPreferences().getCurvePredictionRequestInterval() * 1000L);
				// The listener's enabled flag follows the toggle, and the listener below adds or
				// removes it from the curve as the flag changes.
				predictionListener.getEnabledProperty().bind(mainPanelController.getSmartPredictionsSwitchToggle().onProperty());

				curveModel.addListener(predictionListener);

				roastingChart.putPrimaryCurveModel(new SkipCurveModel(predictionModel), channel.getColor());

				predictionListener.getEnabledProperty().addListener((s, o, n) ->
						onSmartPredictionsToggled(curveModel, predictionListener, s, o, n));

				this.curvePredictionEnabledProperty = predictionListener.getEnabledProperty();

				// The predicted rise rate is computed from measured and predicted values combined,
				// then scaled, averaged over 4 values and cut to start at the first predicted
				// time, so only the forecast part is drawn.
				if (channel.isRorEnabled()) {
					CombinedCurveModel combinedModel = new CombinedCurveModel(curveModel, predictionModel);
					predictionModel.addListener(combinedModel);
					CurveModel riseRatePredictionModel = new RorCurveModel(combinedModel, appModel.getPreferences().getRorSmoothing());
					riseRatePredictionModel = new ScalingCurveModel(riseRatePredictionModel, appModel.getPreferences().getRor());
					riseRatePredictionModel = new MovingAverageCurveModel(riseRatePredictionModel, 4);
					TailCurveModel tailCurveModel = new TailCurveModel(
							riseRatePredictionModel,
							() -> predictionModel.getValues().isEmpty() ? null : predictionModel.getValues().firstKey()
					);

					roastingChart.putSecondaryCurveModel(new SkipCurveModel(tailCurveModel), channel.getColor().brighter());
				}
			}

			if (appModel.getPreferences().isFirstCrackPredictionEnabled()
					&& curveModel.getName().equals("beanTemperature")) {
				// First-crack prediction works on a linearly interpolated copy of the bean curve
				// and marks its result on the chart.
				LinearInterpolationCurveModel filledCurve = new LinearInterpolationCurveModel(curveModel);
				final FirstCrackPredictionListener firstCrackPredictionListener = new FirstCrackPredictionListener(
						roastingManager, roastingModel, roastingChart, filledCurve);
				filledCurve.addListener(firstCrackPredictionListener);
				firstCrackPredictionListener.getSmartPredictionsEnabledProperty()
						.bind(mainPanelController.getSmartPredictionsSwitchToggle().onProperty());
				this.firstCrackPredictionEnabledProperty = firstCrackPredictionListener.getSmartPredictionsEnabledProperty();
				// A failed flick setup is only logged; the roast goes on without flick prediction.
				if (isFlickPredictionPossible()) {
					try {
						// Create flick prediction
						final FlickPredictionListener flickPredictionListener = new FlickPredictionListener(
								roastingManager, roastingModel, firstCrackPredictionListener, flickPredictionPanel);
						filledCurve.addListener(flickPredictionListener);
						flickPredictionListener.getSmartPredictionsEnabledProperty()
								.bind(mainPanelController.getSmartPredictionsSwitchToggle().onProperty());
						this.flickPredictionEnabledProperty = flickPredictionListener.getSmartPredictionsEnabledProperty();
					} catch (IllegalArgumentException e) {
						log.error("Error enabling flick prediction", e);
					}
				}
			}
		}
		updateChart();

		// With auto detection the time axis starts 60 seconds before zero so the curve can be seen
		// before the start is detected.
		if (roastingModel.getAppModel().getPreferences().isAutoDetectionEnabled()) {
			roastingChart.setTimeRange(-60L, appModel.getPreferences().getTime());
			roastingChart.setDetectingMarker();
		}

		// Overlays the current reference roast, if any, in grey.
		if (roastingModel.getAppModel().getCurrentReference() != null) {
			setRoastingReference(appModel, appModel.getCurrentReference());
		}

		mainPanelController.getCenterPanel().setPadding(new Insets(0));
		mainPanelController.getCenterPanel().setCenter(chartPanel);
		mainPanelController.getMessagePanel().setVisible(false);
		mainPanelController.getMessagePanel().setManaged(false);
		mainPanelController.getCommentsPanel().setVisible(true);
		mainPanelController.getCommentsPanel().setManaged(true);
		if (appModel.getPreferences().isCurvePredictionEnabled()
				|| appModel.getPreferences().isFirstCrackPredictionEnabled()) {
			mainPanelController.getSmartPredictionsSwitchPanel().setVisible(true);
			mainPanelController.getSmartPredictionsSwitchPanel().setManaged(true);
		}

		// If primary button was to start analysis, change to stop roast
		mainPanelController.getPrimaryButton().disableProperty().unbind();
		mainPanelController.getPrimaryButton().graphicProperty().unbind();
		mainPanelController.getPrimaryButton().textProperty().unbind();
		mainPanelController.getPrimaryButton().onActionProperty().unbind();
		mainPanelController.getPrimaryButton().setDisable(false);
		// With auto detection the primary button first forces the start; roastingForced swaps it
		// to Stop later.
		if (appModel.getPreferences().isAutoDetectionEnabled()) {
			mainPanelController.getPrimaryButton().setGraphic(new ImageView(JavaFxUtil.ICON_FORCE_START));
			mainPanelController.getPrimaryButton().setText(Messages.m_("Force start"));
			mainPanelController.getPrimaryButton().setOnAction(e -> onForceStartRequested(e));
		} else {
			mainPanelController.getPrimaryButton().setGraphic(new ImageView(JavaFxUtil.ICON_STOP));
			mainPanelController.getPrimaryButton().setText(Messages.m_("Stop"));
			mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
		}
		mainPanelController.getPrimaryButton().setOnMouseClicked(null);

		mainPanelController.getSecondaryButton().disableProperty().unbind();
		mainPanelController.getSecondaryButton().visibleProperty().unbind();
		mainPanelController.getSecondaryButton().graphicProperty().unbind();
		mainPanelController.getSecondaryButton().textProperty().unbind();
		mainPanelController.getSecondaryButton().onActionProperty().unbind();
		mainPanelController.getSecondaryButton().setGraphic(new ImageView(JavaFxUtil.ICON_CLOSE));
		mainPanelController.getSecondaryButton().setText(Messages.m_("Abort"));
		// During a roast the secondary button always aborts.
		mainPanelController.getSecondaryButton().setOnAction(e -> onAbortRequested(e));
		mainPanelController.getSecondaryButton().setDisable(false);
		mainPanelController.getSecondaryButton().setVisible(true);

		mainPanelController.getSourceStatusPanel().setVisible(false);
		mainPanelController.getSourceStatusPanel().setManaged(false);
		mainPanelController.getTimerPanel().setVisible(true);
		mainPanelController.getTimerLabel().setVisible(true);
		mainPanelController.getSecondaryTimerLabel().setText(Messages.m_("n/a"));
		mainPanelController.getSecondaryTimerLabel().setTime(null);
		mainPanelController.getPercentageLabel().setText(Messages.m_("Dev. time ratio"));
		mainPanelController.getPercentageLabel().setPercentage(0.0);

		mainPanelController.getUpcomingCommentsPanel().setVisible(false);
		mainPanelController.getUpcomingCommentsPanel().setManaged(false);
		mainPanelController.initCommentsPanel(roastingModel);
		mainPanelController.hideBetweenBatchTimer();

		// Slides the production panel away when it is showing.
		if (mainPanelController.getSlidingPanel().getTranslateX() >= 0.0) {
			mainPanelController.toggleSlidingPanel(mainPanelController.getProductionPanel());
		}
		mainPanelController.getCommentsSlidingPanel().init(roastingModel);
	}

	/**
	 * Prefills the comment popup with the current roast time and temperature and shows it at the
	 * click. Times before start (negative during detection) are shown as 0; the temperature field
	 * is visible only with commenting by temperature and a known temperature.
	 */
	private void showCommentPopup(PopOverHandler<CommentPopup> popup, Point2D location) {
		long time = roastingModel.getDuration();
		Measure temp = roastingModel.getTempAtTime(time);

		CommentPopup commentPopup = popup.getContentNode();
		commentPopup.getTimeInput().setValue(time > 0 ? time : 0L);
		commentPopup.getTempInput().setValue(temp != null ? temp.getAmount() : null);
		commentPopup.getTempInput().setVisible(appModel.getPreferences().isCommentingByTemp() && temp != null);
		commentPopup.updateEventButtons(appModel.getPreferences().getEnabledEventsPopup());
		commentPopup.toFront();

		popup.show(application.getStage(), location);
	}

	/**
	 * The between-batch popup offers only the "gas" and "airflow" events, kept in that order and
	 * only when enabled for popups.
	 */
	private void showBetweenBatchCommentPopup(PopOverHandler<CommentPopup> popup, Point2D position) {
		final long time = appModel.getBetweenBatchModel().getDuration();
		final List<String> events = new ArrayList<>(Arrays.asList("gas", "airflow"));
		events.retainAll(Arrays.asList(appModel.getPreferences().getEnabledEventsPopup()));
		CommentPopup commentPopup = popup.getContentNode();
		commentPopup.getTimeInput().setValue(time > 0 ? time : 0L);
		commentPopup.updateEventButtons(events.toArray(new String[0]));
		commentPopup.toFront();
		popup.show(application.getStage(), position);
	}

	/**
	 * Toggles a list of all profiles; a second click closes it. Height is 24 px per row plus 2,
	 * capped at 362: 5 profiles give 122 px and 20 give 362.
	 */
	private void showProfilePopup(Node node) {
		if (profilePopOver.isShowing()) {
			profilePopOver.hide();
			return;
		}

		ListView<Profile> profileView = new ListView<Profile>();
		profileView.setFixedCellSize(24);
		profileView.setPrefWidth(300);
		profileView.setPrefHeight(Math.min(362, 24 * appModel.getProfiles().size() + 2));
		for (Profile profile : appModel.getProfiles().values()) {
			profileView.getItems().add(profile);
			if (profile.getId().equals(roastingModel.getRoast().getProfile())) {
				profileView.getSelectionModel().select(profile);
			}
		}
		// The listener is added after the current profile is preselected, so that selection does
		// not trigger a switch.
		profileView.getSelectionModel().selectedItemProperty().addListener((s, o, n) ->
				onProfileSelected(s, o, n));
		profilePopOver.setContentNode(profileView);
		profilePopOver.sizeToScene();
		profilePopOver.show(node);
	}

	/**
	 * Changes the roast's profile mid-roast: the old reference overlay is removed, the new profile
	 * id is stored on the roast, and the new profile's reference is overlaid if one exists.
	 */
	private synchronized void switchProfile(Profile profile) {
		log.info("Switching profile to " + profile);
		Roast currentReference = roastingModel.getCurrentReference();
		if (currentReference != null) {
			removeReference(currentReference);
		}

		roastingModel.getRoast().setProfile(profile.getId());

		mainPanelController.getUpcomingCommentsPanel().setVisible(false);
		mainPanelController.getUpcomingCommentsPanel().setManaged(false);

		mainPanelController.getReferencePanel().setVisible(false);
		mainPanelController.getReferencePanel().setManaged(false);

		Roast newReference = appModel.getReferences().get(profile.getId());
		if (newReference != null) {
			setRoastingReference(appModel, newReference);
		}

		updateStatus(profile);
	}

	/**
	 * @param profile The profile being roasted. Might be <code>null</code>.
	 */
	private synchronized void updateStatus(Profile profile) {
		assert Platform.isFxApplicationThread();

		// The status line is rebuilt from scratch and filled only while a roast is in progress;
		// otherwise it is left empty.
		mainPanelController.getStatusLabel().getChildren().clear();

		if (state.getRoastInProgress()) {
			Button switchProfileButton = new Button();
			switchProfileButton.getStyleClass().add("button--transparent");
			switchProfileButton.setGraphic(new ImageView(JavaFxUtil.ICON_SWITCH));
			switchProfileButton.setOnAction(e -> onProfileButtonAction(e));

			Text profileText = new Text(profile != null ? profile.getName() : Messages.m_("No profile"));
			profileText.getStyleClass().add("heading");

			Text lotText = new Text(appModel.getSourceLotsInfo(roastingModel.getRoast()));

			mainPanelController.getStatusLabel().getChildren().addAll(
					profileText, new Text(" "), switchProfileButton, new Text("\n"), lotText);
		}
	}

	/**
	 * Rearrange the UI for the roast finish screen.
	 */
	private void switchToFinishPanel() {
		// Shows the finish form after a roast has stopped; must run on the FX thread. The form
		// starts with start time 0, end time equal to the roast duration and the roast's weights,
		// and Save stays disabled until times and both weights are set.
		assert Platform.isFxApplicationThread();

		state.setRoastConsistent(false);

		roastingChart.setEndMarker(roastingModel.getDuration());
		// The between-batch timer starts at the time elapsed since the between-batch start that
		// stopRoasting set one second after the roast's end.
		if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			mainPanelController.showBetweenBatchTimer(
					NanoTime.currentTimeMillis() - appModel.getBetweenBatchModel().getStartDate().getTime());
		}

		mainPanelController.getPrimaryButton().setGraphic(new ImageView(JavaFxUtil.ICON_CHECK_WHITE));
		mainPanelController.getPrimaryButton().setText(Messages.m_("Save"));
		mainPanelController.getPrimaryButton().setOnAction(e -> onFinishRequested(e));
		mainPanelController.getPrimaryButton().disableProperty().bind(finishPanel.startTimeProperty().isNull()
				.or(finishPanel.endTimeProperty().isNull())
				.or(finishPanel.startWeightProperty().isNull())
				.or(finishPanel.endWeightProperty().isNull()));

		finishPanel.setStartTime(0L);
		finishPanel.setEndTime(roastingModel.getDuration());
		finishPanel.setUnit(roastingModel.getRoast().getStartWeight().getUnit());
		finishPanel.setStartWeight(roastingModel.getRoast().getStartWeight().getAmount());
		finishPanel.setEndWeight(roastingModel.getRoast().getEndWeight().getAmount());
		finishPanel.setRoastValue1(null);
		finishPanel.setRoastValue1Unit(appModel.getPreferences().getRoastValueUnit());
		finishPanel.setRoastValue2(null);
		finishPanel.setRoastValue2Unit(appModel.getPreferences().getRoastValue2Unit());
		finishPanel.setNotes(null);

		mainPanelController.getCenterPanel().setLeft(finishPanel);
	}

	/**
	 * Refills the profile search and reselects the profile stored in the AppModel.
	 */
	private void resetProfiles() {
		Long selectedProfileId = appModel.getSelectedProfileId();
		mainPanelController.getProfileSearch().reset(appModel.getProfiles().values());
		mainPanelController.getProfileSelect().getSelectionModel()
				.select(appModel.getProfiles().get(selectedProfileId));
	}

	/**
	 * Keeps the AppModel, the UI state and the main panel in step on the chosen schedule.
	 */
	private void selectSchedule(Scheduled scheduled) {
		appModel.setCurrentScheduledId(scheduled.getId());
		state.setScheduled(scheduled.getId());
		mainPanelController.setSelectedScheduled(scheduled, appModel);
	}

	/**
	 * Clears the current schedule; the list's selection is not changed here.
	 */
	private void resetSchedule() {
		appModel.setCurrentScheduledId(null);
		state.setScheduled(null);
	}

	/**
	 * Asks before restarting the between-batch timer; only OK resets the model and loses its data.
	 */
	private void resetBetweenBatchLog(ActionEvent ae) {
		Alert alert = new Alert(Alert.AlertType.WARNING);
		alert.getButtonTypes().add(ButtonType.CANCEL);
		alert.setTitle(Messages.m_("Reset between batch timer"));
		alert.setHeaderText(null);
		alert.getDialogPane().setMaxWidth(400);
		alert.getDialogPane().setContent(new TextFlow(
				JavaFxUtil.createTextNodes(Messages.m_("Are you sure you want to continue?\n\n"
						+ "The timer will start again from 00:00 and the between batch data recorded so far will be lost.")).toArray(
						new Node[0])
		));
		Button okButton = (Button) alert.getDialogPane().lookupButton(ButtonType.OK);
		okButton.getStyleClass().add("button--primary");
		okButton.setText(Messages.m_("Reset timer"));
		alert.resultProperty().addListener(e -> {
			if (ButtonType.OK.equals(alert.getResult())) {
				appModel.getBetweenBatchModel().reset();
			}
		});
		JavaFxUtil.center(application.getStage(), alert).showAndWait();
	}

	/**
	 * Returns the first writable source in hub order, provided the roasting model already holds
	 * values for the measurement; otherwise null.
	 */
	private MeasurementReaderWriter findWritableSource(String measurementName) {
		for (MeasurementSource source : measurementHub.getMeasurementSources()) {
			if (!(source instanceof MeasurementReaderWriter)) continue;
			CurveModel curve = roastingModel.getCurves().get(measurementName);
			if (curve != null && !curve.getValues().isEmpty()) {
				return (MeasurementReaderWriter) source;
			}
		}
		return null;
	}

	/**
	 * Schedules a write that sets the control back to the value the selected reference had at time
	 * 0 after the given delay in seconds. A negative delay, a missing reference or a curve without
	 * a value at 0 schedules nothing. The future is kept so a roast start can cancel it.
	 */
	private void initWritableSource(String replayMeasurement, String controlMeasurement,
			MeasurementReaderWriter writableSource, long delayInSeconds) {
		if (delayInSeconds < 0) return;

		Roast replayRoast = appModel.getReferences().get(appModel.getSelectedProfileId());
		if (replayRoast == null) return;

		Curve curve = replayRoast.getCurves().get(replayMeasurement);
		if (curve != null && curve.containsKey(0L)) {
			log.info(String.format("Scheduling %s reset to %s after %s seconds", controlMeasurement, curve.get(0L),
					delayInSeconds));
			controlFutures.add(roastingManager.getExecutor().schedule(
					new WriteCommand(writableSource, controlMeasurement, curve.get(0L)), delayInSeconds, TimeUnit.SECONDS));
		}
	}

	/**
	 * Reads the PLC version number and splits it into major and minor by 100, so 312 becomes
	 * "3.12". Versions below NON_LEGACY_VERSION are reported as an error message; if reading fails
	 * only the raw number is logged, which stays 0 when getVersion itself threw.
	 */
	private void checkGiesenVersion(GiesenPlcSource giesenSource) {
		int plcVersionNr = 0;
		Version version = null;
		try {
			plcVersionNr = giesenSource.getVersion();
			version = new Version(String.format("%d.%d", plcVersionNr / 100, plcVersionNr % 100));
		} catch (Exception ex) {
			log.error("Error checking Giesen PLC version", ex);
		}
		if (version != null && version.compareTo(GiesenPlcSource.NON_LEGACY_VERSION) < 0) {
			log.warn(MessageFormat.format("{0}: Version {1} (< {2}) not supported!", giesenSource.getClass()
					.getSimpleName(), version, GiesenPlcSource.NON_LEGACY_VERSION));
			publishMessage(MessageListener.MessageType.ERROR,
					Messages.m_("{0}: Version {1} (< {2}) not supported!",
							Messages.m_(giesenSource.getFactory().getClass().getSimpleName()),
							version, GiesenPlcSource.NON_LEGACY_VERSION));
		} else if (version != null) {
			log.info(String.format("Connected to Giesen PLC version %s", version));
		} else {
			log.info(String.format("Connected to Giesen PLC %s", plcVersionNr));
		}
	}

	/**
	 * Updates the connection label on the FX thread. Every ready PLC source gets its version
	 * checked on each status change. The label shows connected when at least one source is ready,
	 * with a count such as "(2/3)" when more than one source exists.
	 */
	@Override public void statusChanged(MeasurementSource source) {
		Platform.runLater(() -> {
			BoolMap<MeasurementSource> ready = new BoolMap<>();
			for (MeasurementSource measurementSource : measurementHub.getMeasurementSources()) {
				if (measurementSource.isReady() && measurementSource instanceof GiesenPlcSource) {
					checkGiesenVersion((GiesenPlcSource) measurementSource);
				}
				ready.put(measurementSource, measurementSource.isReady());
			}
			boolean connected = ready.getOr();
			if (connected) {
				String connectedText = Messages.p_("Source connected", "Sources connected", ready.size());
				if (ready.size() > 1) {
					connectedText += String.format(" (%d/%d)", ready.getTrueCount(), ready.size());
				}
				mainPanelController.setConnected(connectedText);
			} else {
				mainPanelController.setDisconnected();
			}
		});
	}

	/**
	 * Shows the login window with stored credentials filled in and logs the default font and
	 * screens. A successful login calls proceedLogin; with stored credentials an automatic login
	 * is tried right away.
	 */
	@Override public void start(List<String> setupWarnings) throws Throwable {
		this.setupWarnings = setupWarnings;
		log.info("Default font: " + Font.getDefault());
		int screenIndex = 0;
		for (Screen screen : Screen.getScreens()) {
			log.info(String.format("Screen %d: %s", screenIndex++, screen));
		}

		URI passwordForgottenUri = appModel.getUri().resolve("/registration/passwordforgotten");
		FXMLLoader fxmlLoader = loadPage("layout/LoginWindow.fxml");
		Parent root = fxmlLoader.getRoot();
		LoginWindowController loginController = fxmlLoader.getController();
		loginController.setUserName(appModel.getUserName());
		loginController.setPassword(appModel.getPassword());
		loginController.setRememberMe(appModel.getRememberPassword());
		loginController.setAppModel(appModel);
		loginController.setConnection(connection);
		loginController.setSuccessAction(this::proceedLogin);
		loginController.setPasswordForgottenAction(e -> openPasswordForgottenPage(passwordForgottenUri, e));

		// Closing the window goes through close(WindowEvent), which may veto it.
		application.getStage().setOnCloseRequest(this::onWindowClose);
		application.switchScene(Messages.m_("Login"), root);

		application.getStage().show();
		restoreScenePreferencesWithWorkaround(application.getStage(), "LoginWindow");
		if (appModel.areCredentialsSet()) {
			loginController.handleAutoLogin();
		}
	}

	/**
	 * Starts recording a roast; returns false if no machine, no lots or no usable channel is set.
	 * Must run on the FX thread with no roast active.
	 */
	@Override public boolean startRoasting() {
		assert Platform.isFxApplicationThread();
		if (roastingModel != null) {
			throw new IllegalStateException("Roasting model already set");
		}

		// The hub's curves are cleared before the checks below, so a start that fails still
		// empties the live curves.
		NanoTime.sync();
		for (Channel channel : appModel.getActiveChannels()) {
			measurementHub.getCurveModel(channel).getRootModel().getValues().clear();
			measurementHub.getCurveModel(channel).getRootModel().fireCurveChanged();
		}

		if (appModel.getSelectedMachine() == null) {
			publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("Please select a machine first!"));
			return false;
		}
		Map<Lot, BigDecimal> lotComponents = mainPanelController.getLotComponents();
		if (lotComponents.isEmpty()) {
			publishMessage(MessageListener.MessageType.CRITICAL,
					Messages.m_("You have to select a lot for every component!"));
			return false;
		}
		// At least one active channel must be visible both on the chart and in the status panel.
		BoolMap<Channel> channelsActive = new BoolMap<>();
		for (Channel channel : appModel.getActiveChannels()) {
			channelsActive.put(channel,
					channel.isVisible(Channel.Visibility.CHART) && channel.isVisible(Channel.Visibility.STATUS));
		}
		if (channelsActive.getTrueCount() == 0) {
			publishMessage(
					MessageListener.MessageType.CRITICAL,
					Messages.m_("Configure at least one channel to start roasting!\nOpen \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility."));
			return false;
		}

		// Remember settings for next time
		int lotIndex = 0;
		// Lot ids are remembered in the order of the start panel's map, for preselection next
		// time.
		this.selectedLotIds = new Long[lotComponents.size()];
		for (Lot lot : lotComponents.keySet()) {
			selectedLotIds[lotIndex++] = lot.getId();
		}
		preferences.setArray("RoastingStartPanel.selectedLots", selectedLotIds);
		preferences.setId("selectedProfileId", appModel.getSelectedProfileId());

		Number startWeight = mainPanelController.getStartWeight().doubleValue();
		// roastingManager returns the new model; from here on roastingModel is non-null until
		// switchToStartPanel.
		roastingModel = roastingManager.startRoasting(appModel, measurementHub, startWeight, this);
		roastingModel.addCommentListener(new CommentListener() {
			@Override public void commentAdded(RoastingComment comment) {
				addRoastingComment(comment);
			}

			@Override public void commentUpdated(RoastingComment comment) {
				updateRoastingComment(comment);
			}

			@Override public void commentRemoved(RoastingComment comment) {
				removeRoastingComment(comment);
			}
		});

		for (Map.Entry<Lot, BigDecimal> entry : lotComponents.entrySet()) {
			roastingModel.addSelectedLot(entry.getKey(), entry.getValue());
			if (log.isInfoEnabled()) log.info("Roasting " + entry.getKey());
		}
		// Adds the lot transactions built from the selected lots to the roast; finishRoasting
		// subtracts their weights from the lots.
		roastingModel.getRoast().getLot().getSources().addAll(roastingModel.createTransactions());
		// With auto detection the roast waits in DETECTING until a start is detected or forced.
		state.setPhase(appModel.getPreferences().isAutoDetectionEnabled()
				? JavaFxApplicationState.Phase.DETECTING : JavaFxApplicationState.Phase.ROASTING);

		// Seed channels without an initial value with the current value of their source
		Map<MeasurementSource, Map<String, Double>> valuesBySource = new HashMap<>();
		for (Channel channel : roastingModel.getChannels()) {
			// Channels already holding a value at time 0 are left as they are.
			if (roastingModel.getCurveModel(channel).getValue(0L) != null) continue;

			for (MeasurementSource source : measurementHub.getMeasurementSources()) {
				// Each source's current values are read once and reused for later channels.
				Map<String, Double> values = valuesBySource.get(source);
				if (values == null) {
					values = source.getValues();
					valuesBySource.put(source, values);
				}
				if (!values.containsKey(channel.getName())) continue;
				// A value must come from the source whose factory the channel is configured with.
				if (!source.getFactory().getClass().equals(channel.getSourceFactory())) continue;
				double initialValue = MathUtil.roundHalfToEven(values.get(channel.getName()), 1);
				// The value is rounded to one decimal and kept only strictly between -500 and
				// 3000; 201.26 becomes 201.3. If two sources match, the later one overwrites.
				if (initialValue > -500.0 && initialValue < 3000.0) {
					roastingModel.put(channel, roastingModel.getInitialDate(), initialValue);
				}
			}
		}
		// The model is registered with the hub only after seeding, so incoming samples follow the
		// seeded start values.
		measurementHub.addModel(roastingModel);
		Measure ambientTemperature = measurementHub.getAmbientTemperature();
		if (ambientTemperature != null) {
			roastingModel.getRoast().getMeasures()
					.put("ambientTemperature", ambientTemperature.toUnit(appModel.getPreferences().getPreferredUnit(
							Unit.CELSIUS)));
		}

		swingController.setRoastingModel(roastingModel);

		// JavaFX UI
		switchToProgressPanel();
		roastingModel.addObserver(this);
		// The beeper needs the sound option, a current reference and a bean temperature curve.
		if (appModel.getPreferences().isSoundAlarmOnEventsEnabled() && appModel.getCurrentReference() != null
				&& roastingModel.getCurves().containsKey("beanTemperature")) {
			BeepListener beepListener = new BeepListener(
					roastingManager.getExecutor(), roastingModel, appModel.getCurrentReference());
			roastingModel.getCurves().get("beanTemperature").addListener(beepListener);
		}
		// Runs and removes each queued action once; actions added while draining also run.
		while (!startingActions.isEmpty()) {
			startingActions.poll().run();
		}
		return true;
	}

	/**
	 * Maps each active control channel (name ending in "control" or "Control", e.g. "gasControl")
	 * to the curve of the reference that drives it. The reference's curve of the same name is used
	 * first; otherwise the source factory's alias is used, if it differs from the name and the
	 * reference holds it. Channels matching neither are left out.
	 */
	private Map<String, String> getReplayMeasurements(Collection<Channel> channels, Roast replayRoast) {
		List<Channel> controlChannels = new ArrayList<>();
		for (Channel channel : channels) {
			if (channel.isActive() && channel.getName().matches(".+[cC]ontrol")) {
				controlChannels.add(channel);
			}
		}
		Map<String, String> replayControlMeasurement = new HashMap<>();
		for (Channel controlChannel : controlChannels) {
			if (replayRoast.getCurves().containsKey(controlChannel.getName())) {
				replayControlMeasurement.put(controlChannel.getName(), controlChannel.getName());
				continue;
			}
			MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(
					controlChannel.getSourceFactory());
			if (sourceFactory == null) continue;
			String replayMeasurement = sourceFactory.getAlias(controlChannel.getName());
			if (controlChannel.getName().equals(replayMeasurement)
					|| !replayRoast.getCurves().containsKey(replayMeasurement)) {
				continue;
			}
			replayControlMeasurement.put(controlChannel.getName(), replayMeasurement);
		}
		return replayControlMeasurement;
	}

	/**
	 * Starts a roast that replays the reference's control curves onto the machine; must run on the
	 * FX thread. It needs a selected profile with a reference and stops if startRoasting refuses.
	 */
	private void replayRoasting() {
		assert Platform.isFxApplicationThread();

		if (appModel.getSelectedProfileId() == null
				|| !appModel.getReferences().containsKey(appModel.getSelectedProfileId())) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("No profile"),
					Messages.m_("No profile loaded!"));
			return;
		}
		Roast replayRoast = appModel.getReferences().get(appModel.getSelectedProfileId());
		Map<String, String> replayControlMeasurement = getReplayMeasurements(appModel.getActiveChannels(), replayRoast);

		if (!startRoasting()) return;

		for (Map.Entry<String, String> entry : replayControlMeasurement.entrySet()) {
			String controlMeasurement = entry.getKey();
			String replayMeasurement = entry.getValue();

			if (!controlMeasurement.matches(".+[cC]ontrol") || !appModel.isChannelActive(controlMeasurement)) continue;

			MeasurementReaderWriter writableSource = findWritableSource(controlMeasurement);
			// A control with no writable source is skipped with a warning; the others still
			// replay.
			if (writableSource == null) {
				JavaFxUtil.showAlert(
						Alert.AlertType.WARNING,
						application.getStage(),
						Messages.m_("Error starting replay for {0}", Messages.m_(controlMeasurement)),
						Messages.m_("No writable source found to control!"));
				continue;
			}
			// The control is set to the reference's start value at once.
			initWritableSource(replayMeasurement, controlMeasurement, writableSource, 0L);
			state.setReplayStarted(true);
			state.setReplaying(true);
			long time = NanoTime.currentTimeMillis();
			// 250ms headstart delay
			int initialDelay = (int) ((((time / 1000) * 1000) + 1000) - time - 250);
			RoastReplayer replayer = new RoastReplayer(replayMeasurement, controlMeasurement, writableSource,
					roastingModel, replayRoast, runnable -> controlExecutor.execute(runnable));
			replayers.add(replayer);
			// Each replayer then runs once per second, passing its writes to controlExecutor.
			controlFutures.add(roastingManager.getExecutor().scheduleAtFixedRate(replayer, initialDelay, 1000,
					TimeUnit.MILLISECONDS));
		}
	}

	private void forceStart() {
		// Forces the roast start with a date from DateUtil.newDateTruncated(3L); roastingForced
		// then updates the UI.
		roastingManager.forceStart(roastingModel, DateUtil.newDateTruncated(3L));
	}

	/**
	 * Ends a running replay: pending control writes and replay loops are cancelled without
	 * interrupting, and each replayed control is scheduled to return to the reference's start
	 * value after the gas reset delay in seconds. The replay flags are cleared in every case.
	 */
	private void suspendRoasting() {
		if (!replayers.isEmpty()) {
			controlFutures.forEach(f -> f.cancel(false));
			controlFutures.clear();
			replayers.clear();
			Roast replayRoast = appModel.getReferences().get(appModel.getSelectedProfileId());
			Map<String, String> replayControlMeasurement = getReplayMeasurements(appModel.getActiveChannels(),
					replayRoast);

			for (Map.Entry<String, String> entry : replayControlMeasurement.entrySet()) {
				String controlMeasurement = entry.getKey();
				String replayMeasurement = entry.getValue();
				initWritableSource(replayMeasurement, controlMeasurement, findWritableSource(controlMeasurement),
						appModel.getPreferences().getResetGasThreshold());
			}
		}
		state.setReplaying(false);
		state.setReplayStarted(false);
	}

	/**
	 * Discards the current roast after the user confirms; must run on the FX thread with a roast
	 * active.
	 */
	private void abortRoasting() {
		assert Platform.isFxApplicationThread();
		if (roastingModel == null) {
			throw new IllegalStateException("No roasting model set");
		}

		Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
				Messages.m_("Do you want to abort this roast and discard all recorded data?"), ButtonType.YES,
				ButtonType.NO);
		alert.setTitle(Messages.m_("Abort roasting"));
		alert.setHeaderText(null);
		Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
		if (result.get() == ButtonType.NO) return;

		// A stop countdown that is still running is cancelled so the button text is restored.
		if (mainPanelController.getPrimaryButton().getOnAction() instanceof ConfirmStopHandler) {
			ConfirmStopHandler stopHandler = (ConfirmStopHandler) mainPanelController.getPrimaryButton().getOnAction();
			stopHandler.reset(mainPanelController.getPrimaryButton());
		}
		suspendRoasting();
		roastingManager.abortRoasting(roastingModel);
		// If a between-batch model exists but no log, it is closed. If a log exists but no model,
		// a new between-batch period starts from a date computed from the current time plus one
		// second floored by MathUtil.floorLong to 1000, and its timer is shown when enabled.
		if (appModel.getBetweenBatchLog() == null && appModel.getBetweenBatchModel() != null) {
			finishBetweenBatchModel();
		} else if (appModel.getBetweenBatchLog() != null && appModel.getBetweenBatchModel() == null) {
			Date startDate = new Date(MathUtil.floorLong(NanoTime.currentTimeMillis() + 1000, 1000));
			initBetweenBatchModel(startDate);
			if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
				mainPanelController.showBetweenBatchTimer(0L);
			}
		}
		switchToStartPanel();
		state.setRoastConsistent(true);
	}

	/**
	 * Starts a between-batch period at the given date: the model is created, registered with the
	 * hub for samples, and its comments mirrored to the main panel.
	 */
	private void initBetweenBatchModel(Date startDate) {
		appModel.setBetweenBatchModel(new BetweenBatchModel(appModel, startDate));
		measurementHub.addModel(appModel.getBetweenBatchModel());
		mainPanelController.setBetweenBatchChartHandler(new PopOverHandler<CommentPopup>(
				new CommentPopup(appModel, appModel.getBetweenBatchModel()), this::showBetweenBatchCommentPopup));
		appModel.getBetweenBatchModel().addCommentListener(new CommentListener() {
			@Override public void commentAdded(RoastingComment comment) {
				mainPanelController.addBetweenBatchComment(comment);
			}

			@Override public void commentUpdated(RoastingComment comment) {
				mainPanelController.updateBetweenBatchComment(comment);
			}

			@Override public void commentRemoved(RoastingComment comment) {
				mainPanelController.removeBetweenBatchComment(comment);
			}
		});
	}

	/**
	 * Ends the between-batch period: the model is removed from the hub, its data written to the
	 * log if one exists, and the model cleared.
	 */
	private void finishBetweenBatchModel() {
		if (appModel.getBetweenBatchModel() != null) {
			measurementHub.removeModel(appModel.getBetweenBatchModel());
			
			if (appModel.getBetweenBatchLog() != null) {
				roastingManager.updateBetweenBatchLog(appModel.getBetweenBatchLog(), appModel.getBetweenBatchModel());
			}
			
			appModel.setBetweenBatchModel(null);
		}
	}

	private void syncBetweenBatchModel() {
		// Runs per channel before the roast model is dropped, on the root curves without wrappers.
		for (Channel channel: roastingModel.getChannels()) {
			CurveModel roastCurve = roastingModel.getCurveModel(channel).getRootModel();
			CurveModel betweenBatchCurve = appModel.getBetweenBatchModel().getCurveModel(channel).getRootModel();
			
			if(betweenBatchCurve.getValues().isEmpty()) {
				continue;
			} else if(roastCurve.getValues().isEmpty() || roastCurve.getValues().lastKey() >= betweenBatchCurve.getValues().firstKey()) { // copy the tail end of the roast curve
				// The two curves overlap here, so the roast's samples from the between-batch model's
				// (moved) start on are copied into the between-batch curve, keyed from that start.
				// Without a timer reset that start is one second past the roast's effective end.
				// A later End time moves that start past samples already recorded; those keys below
				// 0 are dropped, so the period holds nothing from before its start.
				betweenBatchCurve.getValues().putAll(roastCurve.tailCurve(appModel.getBetweenBatchModel().getStartDate().getTime()));
				betweenBatchCurve.getValues().headMap(0L).clear();
			} else { // remove the values up to the effective end of the roast
				// The curves do not overlap: between-batch samples at or before the roast's
				// effective end are dropped.
				Iterator<Long> it = betweenBatchCurve.getValues().keySet().iterator();
				
				while(it.hasNext()) {
					if(it.next() <= roastingModel.getEffectiveEndDate().getTime()) {
						it.remove();
					}
				}
			}
		}
	}

	/**
	 * Ends a running roast: replay is suspended, the manager stops the roast, a between-batch
	 * period starts one second after the roast's end, and the finish form is shown. Must run on
	 * the FX thread.
	 */
	@Override
	public void stopRoasting() {
		assert Platform.isFxApplicationThread();
		suspendRoasting();
		roastingManager.stopRoasting(roastingModel);
		initBetweenBatchModel(new Date(roastingModel.getEndDate().getTime() + 1000)); // store values directly behind roast end in optional betweenBatchCurve
		switchToFinishPanel();
	}

	/**
	 * Validates the finish form and saves the roast, then returns to the start panel. Must run on
	 * the FX thread while the finish form is shown. Any failed check shows an error or asks to
	 * confirm, and returns with nothing saved.
	 */
	@Override
	public void finishRoasting() {
		assert Platform.isFxApplicationThread();
		Double maxStartWeight = roastingModel.getMaxStartWeight();
		double start = finishPanel.getStartWeight().doubleValue();
		double end = finishPanel.getEndWeight().doubleValue();
 
		// Checks run in order: negative start, negative end, start above the model's maximum start
		// weight, then end above start; start 10 and end 12 fails at the last check.
		if (start < 0) {
			JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("Start weight is negative!"));
			return;
		}
		
		if (end < 0) {
			JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("End weight is negative!"));
			return;
		}
		
		if (maxStartWeight != null && start > maxStartWeight) {
			JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Start weight is larger than the machine's capacity!"));
			return;
		}
		
		if (start < end) {
			JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("End weight is greater than start weight!"));
			return;
		}
		
		Roast roast = roastingModel.getRoast();
		// Offsets come from the form: with a duration of 600000 ms and an end time of 590000 the
		// end offset is -10000; the start time, e.g. 30000, becomes the start offset.
		roastingModel.setEndOffset(finishPanel.getEndTime() - roastingModel.getDuration());
		roastingModel.setStartOffset(finishPanel.getStartTime());
		
		// Check if some curves range past end time of roast
		if (roastingModel.getStartOffset() != 0 || roastingModel.getEndOffset() != 0) {
			for (CurveModel curve : roastingModel.getCurves().values()) {
				if (!curve.getValues().isEmpty() && curve.getValues().lastKey() > roastingModel.getDuration()) {
					// crop
					Alert alert = new Alert(AlertType.CONFIRMATION,
							Messages.m_(
									"Some curves range past the end time of the roast and will be cropped!\nDo you want to proceed and trim the curves?"),
							ButtonType.YES, ButtonType.NO);
					alert.setTitle(Messages.m_("Warning"));
					alert.setHeaderText(null);
					alert.getDialogPane().setMinWidth(600);
					alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
					Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();

					if (result.get() != ButtonType.YES) {
						return;
					}
					
					break;
				}
			}
		}
		
		// Comments outside the new range would be dropped; the user must agree or go back and
		// adjust them.
		if (roastingModel.getCroppedComments().size() != roastingModel.getComments().size()) {
			// crop
			Alert alert = new Alert(AlertType.CONFIRMATION,
					Messages.m_(
							"One or more comments are out of the time range and will be removed if you don't adjust their times in the comments window!\nOr do you want to proceed and drop them?"),
					ButtonType.YES, ButtonType.NO);
			alert.setTitle(Messages.m_("Warning"));
			alert.setHeaderText(null);
			alert.getDialogPane().setMinWidth(600);
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();

			if (result.get() != ButtonType.YES) {
				return;
			}
		}

		roastingModel.getRoast()
			.setStartWeight(
				new Measure(finishPanel.getStartWeight().doubleValue(), roastingModel.getAppModel().getPreferences().getWeightUnit()));
		
		Number roastValue1Amount = finishPanel.getRoastValue1();
		
		// Roast values are stored only when entered, each with the unit chosen in the form.
		if (roastValue1Amount != null) {
			Measure roastValue = new Measure(roastValue1Amount.doubleValue(), finishPanel.getRoastValue1Unit());
			
			roast.getMeasures().put("roastValue", roastValue);
		}
		
		Number roastValue2Amount = finishPanel.getRoastValue2();
		
		if (roastValue2Amount != null) {
			Measure roastValue2 = new Measure(roastValue2Amount.doubleValue(), finishPanel.getRoastValue2Unit());
			
			roast.getMeasures().put("roastValue2", roastValue2);
		}
		
		// The manager finalizes the roast with end weight and notes; the upload that follows does
		// not block.
		roastingManager.finalizeRoasting(roastingModel, finishPanel.getEndWeight().doubleValue(), finishPanel.getNotes());
		
		syncService.uploadRoasts();
		
		// update available weights
		for(LotTransaction transaction : roastingModel.getRoast().getLot().getSources()) {
			Lot sourceLot = appModel.getLots().get(transaction.getLot());
			
			if(sourceLot != null) {
				sourceLot.setWeight(sourceLot.getWeight().subtract(transaction.getWeight().toUnit(sourceLot.getWeight().getUnit())));
			}
		}
		
		// change selection in schedule
		if (appModel.getCurrentScheduleId() != null) {
			Platform.runLater(() -> mainPanelController.getProductionList()
				.getItems()
				.stream()
				.filter(e -> e instanceof Scheduled)
				.findFirst()
				.ifPresent(s -> selectSchedule((Scheduled) s)));			
		}

		resetSchedule();
		
		mainPanelController.populateProductionPanel(appModel.getScheduledRoasts(), state);
		mainPanelController.getPrimaryButton().disableProperty().unbind();
		
		// Must come before switchToStartPanel, which clears roastingModel.
		syncBetweenBatchModel();
		
		switchToStartPanel();
	}

	/**
	 * Asks for confirmation if a roast is in progress or files are still waiting for upload.
	 *
	 * @return true if the application may be closed
	 */
	private boolean confirmClose() {
		if (state.getRoastInProgress()) {
			Alert alert = new Alert(AlertType.CONFIRMATION);
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			alert.getButtonTypes().clear();
			alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
			alert.setTitle(Messages.m_("Window closing"));
			alert.setHeaderText(null);
			alert.getDialogPane().setContent(new TextFlow(new Node[] {
					new Text(Messages.m_("A roast is in progress! Do you really want to close the application?")) }));
			Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
			
			if (result.get() != ButtonType.YES) {
				return false;
			}
		}
		
		// A null array from the persister counts as nothing to upload.
		File[] unsynchedFiles = appModel.getRoastPersister().getFilesToUpload(RoastFilters.FILE_FILTER);
		
		if (unsynchedFiles != null && unsynchedFiles.length > 0) {
			Alert alert = new Alert(AlertType.CONFIRMATION);
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			alert.getButtonTypes().clear();
			alert.getButtonTypes().addAll(ButtonType.YES, ButtonType.NO);
			alert.setTitle(Messages.m_("Synchronization pending"));
			alert.setHeaderText(null);
			alert.setContentText(Messages.p_("An unsynchronized file is still waiting for upload!",
					"{0} unsynchronized files are still waiting for upload!", unsynchedFiles.length) + "\n"
					+ Messages.m_("Do you really want to close the application?") + "\n\n"
					+ Messages.m_("Note: all data is stored locally on your computer and will be uploaded the next time you log on and are connected to the internet."));
			Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
			
			if (result.get() != ButtonType.YES) {
				return false;
			}
		}
		
		return true;
	}

	/**
	 * Asks for confirmation. If the confirm dialog is confirmed, all appModel data is reset and the connection
	 * is shutdown.
	 */
	public void logout() {
		if (!confirmClose()) {
			return;
		}
		
		Alert alert = new Alert(AlertType.CONFIRMATION);
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		alert.setTitle(Messages.m_("Logout"));
		alert.setHeaderText(null);
		alert.setContentText(
				Messages.m_("By logging out personal data like user credentials and selected machine will be cleared! Do you want to proceed?"));
		Optional<ButtonType> result = JavaFxUtil.center(application.getStage(), alert).showAndWait();
		
		// Only OK clears the credentials, selections and cached data and shuts the application
		// down.
		if (result.get() != ButtonType.OK) {
			return;
		}
		
		log.info("Clearing preferences");
		appModel.setSyncTime(0);
		appModel.setUserName(null);
		appModel.setPassword(null);
		appModel.setRememberPassword(false);
		appModel.setSelectedRoastingPerson(null);
		appModel.setSelectedMachine(null);
		appModel.setSelectedProfile(null);
		appModel.setChecks(new HashMap<>());
		appModel.setMachines(new HashMap<>());
		appModel.setWorkers(new LinkedHashSet<>());
		appModel.setProfiles(new HashMap<>());
		appModel.setLots(new HashMap<>());
		appModel.setReferences(new HashMap<>());
		
		preferences.setId("selectedProfileId", null);
		preferences.setArray("RoastingStartPanel.selectedLots", null);
		
		startShutdown();
	}

	/**
	 * Determines if the application can be closed. If a roast is in progress or data still needs to be synced,
	 * a confirmation dialog is shown. If the confirmation is not given, the close request is consumed and not
	 * processed.
	 *
	 * @param e the window close request, may be null
	 */
	private void close(WindowEvent e) {
		if (!confirmClose()) {
			if (e != null) {
				e.consume();
			}

			return;
		}
		
		startShutdown();
	}

	@Override
	public void close() {
		// Queues the close on the FX thread so it can be called from any thread, e.g. from
		// publishMessage or closePreferences.
		Platform.runLater(() -> close(null));
	}

	/**
	 * Shows an indeterminate progress dialog and runs shutdown() on a new single thread. The
	 * finally block closes the dialog and exits the platform even if shutdown() throws.
	 */
	public synchronized void startShutdown() {
		ProgressBar progressBar = new ProgressBar();
		progressBar.setProgress(-1);
		
		Alert alert = new Alert(Alert.AlertType.NONE);
		alert.setResizable(false);
		alert.setHeaderText(Messages.m_("Shutting down ..."));
		alert.getDialogPane().getStylesheets().add(STYLE_SHEET);
		alert.getDialogPane().setContent(progressBar);
		
		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
		JavaFxUtil.setIcons(stage);

		Task<Void> shutdownTask = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				try {
					shutdown();
				} catch (Exception ex) {
					log.error("Error shutting down", ex);
				} finally {
					Platform.runLater(alert::close);
					Platform.exit();
				}
				
				return null;
			}
		};
		
		Platform.runLater(() -> JavaFxUtil.center(application.getStage(), alert).show());
		
		Executors.newSingleThreadExecutor().submit(shutdownTask);
	}

	/**
	 * Stops the app's parts; the main-window parts exist only after proceedLogin, so a shutdown
	 * from the login screen skips them. The window bounds are saved first, then the Swing side,
	 * timers, listeners, the hub and the sync service are stopped. A failure to close the
	 * connection is only logged, and the hook runs last.
	 */
	protected synchronized void shutdown() throws Exception {
		if (mainPanelController != null) {
			storeScenePreferences(application.getStage(), "RoastingIntelligenceFrame");

			swingController.close();
			
			stopTimeline();
			stopStopRoastingTimer();
			
			syncService.removeMessageListener(this);
			appModel.removeCsarDataListener(this);
			measurementHub.stop();
			syncService.shutdown();
		}

		try {
			connection.close();
		} catch (Exception ex) {
			log.error("Error closing connection", ex);
		}

		if (shutdownHook != null) {
			shutdownHook.run();
		}
	}

	/**
	 * Callable from any thread; the alert is shown on the FX thread, and FATAL closes the
	 * application after the user acknowledges it.
	 */
	@Override
	public void publishMessage(final MessageListener.MessageType type, final String message) {
		Platform.runLater(() -> {
			switch (type) {
			case FATAL:
				JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Fatal error"), message);
				close();
				break;
			case CRITICAL:
				JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Critical Error"), message);
				break;
			case ERROR:
				JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Error"), message);
				break;
			case WARN:
				JavaFxUtil.showAlert(AlertType.WARNING, application.getStage(), Messages.m_("Warning"), message);
				break;
			default:
				JavaFxUtil.showAlert(AlertType.INFORMATION, application.getStage(), Messages.m_("Information"), message);
				break;
			}
		});
	}

	public void openOnline(final Roast roast) {
		// The roast page address is built from the lot id and resolved against the service URI.
		String uri = appModel.getUri().resolve(String.format("/r/roast/%s", roast.getLot().getId())).toString();
		RoastingIntelligenceApp.showDocument(uri);
	}

	public void addRoastingComment(final RoastingComment comment) {
		assert Platform.isFxApplicationThread();
		// Roast comments are attached to the bean temperature curve on the chart.
		roastingChart.addComment(comment, "beanTemperature");
	}

	public void updateRoastingComment(final RoastingComment comment) {
		assert Platform.isFxApplicationThread();

		// Event comments set the phase boundaries, so all phase areas are removed here; the next
		// tick's updateModulationStages redraws them from the new event times.
		roastingChart.updateComment(comment);

		// remove all event area annotations from the chart
		for (AreaAnnotation annotation : eventAnnotations.values()) {
			roastingChart.removeAreaAnnotatation(annotation);
		}

		eventAnnotations.clear();
	}

	public void removeRoastingComment(final RoastingComment comment) {
		assert Platform.isFxApplicationThread();

		roastingChart.removeComment(comment, "beanTemperature");

		// remove all event area annotations from the chart
		for (AreaAnnotation annotation : eventAnnotations.values()) {
			roastingChart.removeAreaAnnotatation(annotation);
		}

		eventAnnotations.clear();
	}

	@Override
	public void setShutdownHook(Runnable shutdownHook) {
		this.shutdownHook = shutdownHook;
	}

	/**
	 * Uploads roasts, syncs data and checks the version in the background behind a cancellable
	 * progress dialog. Without a selected machine it opens the machine preferences instead. Each
	 * call uses a new single-thread executor.
	 */
	private void syncData() {
		if (appModel.getSelectedMachine() == null) {
			JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("Please select a machine first!"));
			showMachinePreferences();
			return;
		}
		ProgressBar progressBar = new ProgressBar();
		progressBar.setProgress(-1);
		
		Alert alert = new Alert(Alert.AlertType.NONE);
		alert.setResizable(false);
		alert.setHeaderText(Messages.m_("Syncing data ..."));
		alert.getDialogPane().setMinWidth(300);
		alert.getDialogPane().getStylesheets().add(STYLE_SHEET);
		alert.getDialogPane().setContent(progressBar);
		alert.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);

		Task<Void> syncTask = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				mainPanelController.getSyncAnimation().play();
				syncService.uploadRoastsBlocking();
				
				// After each step the task checks the interrupt flag set by cancelling and stops
				// early.
				if (Thread.interrupted()) {
					return null;
				}
				
				syncService.syncDataBlocking();
				
				if (Thread.interrupted()) {
					return null;
				}
				
				syncService.execute(new VersionChecker(JavaFxController.this, appModel.getVersion()));
				
				return null;
			}
			
			@Override
			protected void done() {
				mainPanelController.getSyncAnimation().pause();
				Platform.runLater(alert::close);
			}
			
			@Override
			protected void succeeded() {
				log.info("Sync done");
			}
			
			@Override
			protected void cancelled() {
				log.info("Cancelled syncing data");
			}
			
			@Override
			protected void failed() {
				if (log.isInfoEnabled()) {
					log.info("Error syncing data: " + getException().getMessage());
				} else if (log.isDebugEnabled()) {
					log.debug("Error syncing data", getException());
				}				
				
				// An authorization failure anywhere in the cause chain gets the password message
				// instead of the generic error.
				if (ExceptionUtils.indexOfThrowable(getException(), NotAuthorizedException.class) >= 0) {
					publishMessage(MessageListener.MessageType.ERROR, Messages.PASSWORD_FORGOTTEN_MESSAGE);
				} else {
					publishMessage(MessageListener.MessageType.ERROR, Messages.m_("Error syncing data!"));
				}
			}
		};
		
		// Closing the dialog cancels the task and interrupts its thread.
		alert.setOnCloseRequest(e -> {
			syncTask.cancel(true);
		});
		
		JavaFxUtil.center(application.getStage(), alert).show();
		
		Executors.newSingleThreadExecutor().execute(syncTask);
	}

    /**
     * Waits on the tasks future through a progress monitor on the given stage and shows an alert
     * if the update fails.
     */
    private class TaskUpdateMonitor extends ProgressMonitor<Collection<WorkerTask>> {
        TaskUpdateMonitor(Stage stage, CompletableFuture<Collection<WorkerTask>> future) {
            super(stage, future);
        }

        @Override
        public void failed() {
            log.error("Error updating tasks", getException());
            showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error"), m_("Error updating task:") + " " + getException().getMessage());
        }
    }

	/**
	 * Syncs the machine's tasks with the server, sending the current list. On success every
	 * sync-data listener, this one included, receives the tasks; errors are only logged. Without a
	 * machine an already completed empty future is returned.
	 */
	private CompletableFuture<Collection<WorkerTask>> syncTasks() {
		Machine selectedMachine = appModel.getSelectedMachine();
		CompletableFuture<Collection<WorkerTask>> future = null;
		if (selectedMachine != null) {
			future = syncService.syncTasksAsync(selectedMachine.getId(), mainPanelController.getTasksList()
				.toArray(new WorkerTask[0]));
			future.whenComplete((r, t) -> {
				if (t != null) {
					log.error("Error loading tasks", t);
				} else {
					appModel.getCsarDataListeners().forEach(l -> l.tasksReceived(r));
				}
			});
		} else {
			future = CompletableFuture.completedFuture(Set.of());
		}

		return future;
	}

	private void syncTasksBlocking() {
		// Runs the monitor on the roasting manager's executor, so a failed task update is shown to
		// the user.
		roastingManager.getExecutor().submit(new TaskUpdateMonitor(application.getStage(), syncTasks()));
	}

	private void syncAll() {
		syncData();
		syncTasks();
	}

	/**
	 * Pushes edited final values of a synced roast to the server, reloads its checks, refreshes
	 * the list and persists the roast. Unsynced roasts raise IllegalArgumentException, and a
	 * persist failure is rethrown unchecked.
	 */
	public void updateFinalValues(Roast roast) {
		if (roast.isSynced()) {
			connection.update(roast);
			syncService.loadChecks(roast);
			Platform.runLater(() -> mainPanelController.getProductionList().refresh());
			try {
				appModel.persistRoast(roast);
			} catch (final IOException ex) {
				throw new RuntimeException("Error persisting roast", ex);
			}
		} else {
			throw new IllegalArgumentException("Roast not synced");
		}
	}

	public void updateFinalValues(final Double endWeight, final Double roastValue1, final Double roastValue2) {
	}

	/**
	 * Shows the reference roast as summary text and grey curves. A null roast only clears the
	 * summary and the measurement window's static models. Chart curves are added only for channels
	 * that are active and chart-visible; the measurement window gets every active curve.
	 */
	public void setRoastingReference(final AppModel appModel, final Roast roast) {
		mainPanelController.getUpcomingCommentsPanel().setVisible(roast != null);
		mainPanelController.getReferenceText().getChildren().clear();
		if (roast != null) {
			for (String line : swingController.createSummary(roast)) {
				// A newline Text is inserted between summary lines, not before the first.
				if (!mainPanelController.getReferenceText().getChildren().isEmpty()) {
					mainPanelController.getReferenceText().getChildren().add(new Text("\n"));
				}
				mainPanelController.getReferenceText().getChildren().add(new Text(line));
			}
			mainPanelController.getReferencePanel().setVisible(true);
			mainPanelController.getReferencePanel().setManaged(true);
		}

		if (curvesFrame != null) {
			SwingUtilities.invokeLater(() -> {
				curvesFrame.getTableModel().removeStaticModels();
			});
		}

		if (roast == null) {
			return;
		}

		CurveChart chart = roastingChart;
		Map<String, Curve> activeCurves = roast.getCurves(appModel.getActiveChannels());
		for (Map.Entry<String, Curve> entry : activeCurves.entrySet()) {
			// Reference curve names are "Perfect " plus the localized curve name; removeReference
			// relies on the same names.
			String modelName = "Perfect " + Messages.m_(entry.getKey());
			CurveModel model = new StandardCurveModel(modelName, roast.getStartDate(), entry.getValue().getUnit());
			model.getValues().putAll(entry.getValue());
			Unit preferredUnit = appModel.getPreferences().getPreferredUnit(model.getUnit());
			// Reference values are converted to the user's preferred unit when one is set for the
			// curve's unit.
			if (preferredUnit != null)
				model = new ConverterCurveModel(model, preferredUnit);
			Channel channel = appModel.getChannel(entry.getKey());
			if (chart != null && channel != null && channel.isActive() && channel.isVisible(Channel.Visibility.CHART)) {
				chart.putPrimaryCurveModel(model, Color.GRAY);
				if (channel.isRorEnabled()) {
					CurveModel rorModel = new RorCurveModel(model, appModel.getPreferences().getRorSmoothing());
					rorModel = new ScalingCurveModel(rorModel, appModel.getPreferences().getRor());
					rorModel = new MovingAverageCurveModel(rorModel, 4);
					chart.putSecondaryCurveModel(rorModel, Color.LIGHT_GRAY);
				}
			}
			if (curvesFrame != null) {
				final CurveModel m = model;
				SwingUtilities.invokeLater(() -> curvesFrame.addCurveModel(m, false));
			}
		}

		if (chart != null) {
			for (RoastingComment comment : roast.getComments()) {
				// Only comments whose event is enabled for the chart are overlaid.
				if (appModel.isCommentEnabledInChart(comment)) {
					chart.addComment(comment, Color.GRAY, SwingUtil.COLOR_COMMENTS, "Perfect "
						+ Messages.m_("beanTemperature"));
				}
			}
		}
	}

	/**
	 * Builds the roast chart using the FX default font at its floored size. Touch and gesture
	 * events are blocked once a touch screen has been seen, and a Reset axes item is added. When
	 * flick prediction is possible the chart is wrapped with the flick overlay, whose position
	 * follows size and plot changes.
	 */
	public Node createChartPanel() {
		Font fxFont = Font.getDefault();
		java.awt.Font awtFont = new java.awt.Font(fxFont.getName(), java.awt.Font.PLAIN, (int) Math.floor(fxFont
			.getSize()));
		roastingChart = new CurveChart(2, awtFont);
		roastingChart.setTimeAxisLabel(null);
		eventAnnotations.clear();

		ChartViewer roastingChartPanel = new ChartViewer(roastingChart.getJFreeChart());
		roastingChartPanel.setMinSize(300, 300);
		roastingChartPanel.getStyleClass().add("chart-viewer");
		if (JavaFxUtil.isTouchScreenDetected()) {
			roastingChartPanel.addEventFilter(TouchEvent.ANY, (final TouchEvent event) -> consumeTouch(event));
			roastingChartPanel.addEventFilter(GestureEvent.ANY, (final GestureEvent event) -> consumeGesture(event));
		}
		MenuItem resetMenuItem = new MenuItem(Messages.m_("Reset axes"));
		resetMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN));
		resetMenuItem.setOnAction((final ActionEvent event) -> onChartUpdate(event));
		roastingChartPanel.getContextMenu().getItems().add(resetMenuItem);
		roastingChartPanel.setPadding(new Insets(5));

		if (!isFlickPredictionPossible()) {
			return roastingChartPanel;
		}

		flickPredictionPanel = new FlickPredictionPanel();
		ChangeListener<Number> chartSizeListner = (final ObservableValue<? extends Number> observable, final Number oldValue,
			final Number newValue) -> updateFlickPanelPosition(roastingChartPanel, observable, oldValue, newValue);
		roastingChartPanel.heightProperty().addListener(chartSizeListner);
		roastingChartPanel.widthProperty().addListener(chartSizeListner);
		flickPredictionPanel.getFlickPredictionMessage().heightProperty().addListener(chartSizeListner);
		// Only GENERAL plot changes reposition the overlay.
		roastingChart.getJFreeChart().getXYPlot().addChangeListener(pce -> {
			if (!pce.getType().equals(ChartChangeEventType.GENERAL))
				return;
			setFlickPredictionPanelPosition(roastingChartPanel, flickPredictionPanel);
		});

		AnchorPane chartAnchorPane = new AnchorPane(roastingChartPanel, flickPredictionPanel);
		AnchorPane.setTopAnchor(roastingChartPanel, 0.0);
		AnchorPane.setBottomAnchor(roastingChartPanel, 0.0);
		AnchorPane.setLeftAnchor(roastingChartPanel, 0.0);
		AnchorPane.setRightAnchor(roastingChartPanel, 0.0);
		AnchorPane.setRightAnchor(flickPredictionPanel, 0.0);
		AnchorPane.setTopAnchor(flickPredictionPanel, 0.0);
		AnchorPane.setBottomAnchor(flickPredictionPanel, 0.0);
		return chartAnchorPane;
	}

	/**
	 * Aligns the flick overlay with the plot's data area; returns without change until the chart
	 * has been rendered. With a 1000 px viewer and data area right edge 940 the right padding is
	 * 60. With top padding 5, data area bottom 500 and a 40 px message, the top padding is 5 + 250
	 * - 20 = 235.
	 */
	public void setFlickPredictionPanelPosition(ChartViewer roastingChartPanel,
		FlickPredictionPanel flickPredictionPanel) {
		ChartRenderingInfo renderingInfo = roastingChartPanel.getCanvas().getRenderingInfo();
		if (renderingInfo == null) {
			return;
		}
		Rectangle2D dataArea = renderingInfo.getPlotInfo().getSubplotInfo(0).getDataArea();
		if (dataArea == null) {
			return;
		}
		double rightOffset = roastingChartPanel.widthProperty().get() - dataArea.getMaxX();
		flickPredictionPanel.getRightPadding().minWidthProperty().set(rightOffset);
		flickPredictionPanel.getRightPadding().maxWidthProperty().set(rightOffset);
		flickPredictionPanel.getRightPadding().prefWidthProperty().set(rightOffset);
		double topOffset = roastingChartPanel.getPadding().getTop() + dataArea.getMaxY() / 2.0
			- flickPredictionPanel.getFlickPredictionMessage().getHeight() / 2.0;
		flickPredictionPanel.getTopPadding().minHeightProperty().set(topOffset);
		flickPredictionPanel.getTopPadding().maxHeightProperty().set(topOffset);
		flickPredictionPanel.getTopPadding().prefHeightProperty().set(topOffset);
	}

	/**
	 * Applies the axis settings to the current chart; does nothing before the first chart exists.
	 * With auto detection the time axis starts at -60 s, and the temperature and rise-rate ranges
	 * come from the preferences in the preferred temperature unit.
	 */
	public void updateChart() {
		if (roastingChart != null) {
			Unit tempUnit = appModel.getPreferences().getPreferredUnit(Unit.CELSIUS);
			long minTimeSecs = appModel.getPreferences().isAutoDetectionEnabled() ? -60 : 0;
			roastingChart.setTimeRange(minTimeSecs, appModel.getPreferences().getTime());
			roastingChart.setValueAxisLabel(tempUnit, Messages.m_(tempUnit));
			roastingChart.setValueAutoRange(true);
			roastingChart.setValueRange(tempUnit, appModel.getPreferences().getMinTemp(), appModel.getPreferences()
				.getMaxTemp());
			roastingChart.setSecondaryValueRange(tempUnit, appModel.getPreferences().getMinRiseRate(), appModel
				.getPreferences().getMaxRiseRate());
		}
	}

	public void resetChartAxes() {
		updateChart();
	}

	/**
	 * Removes the reference's "Perfect" curves, their "RoR" curves and its comments from the
	 * chart; roastingChart must be set.
	 */
	public void removeReference(Roast roast) {
		CurveChart chart = roastingChart;
		for (Map.Entry<String, Curve> entry : roast.getCurves().entrySet()) {
			String modelName = "Perfect " + Messages.m_(entry.getKey());
			chart.removeCurveModel(modelName);
			chart.removeCurveModel(modelName + "RoR");
		}
		for (RoastingComment comment : roast.getComments()) {
			chart.removeComment(comment, "Perfect " + Messages.m_("beanTemperature"));
		}
		chart.resetMarkerOffset();
	}

	/**
	 * Redraws one phase area: identical bounds keep the existing annotation, any change replaces
	 * it. start and end must be non-null.
	 */
	private void updateAnnotation(String event, Long start, Long end, Long referenceTime, String text, Color color) {
		AreaAnnotation annotation = eventAnnotations.get(event);
		if (annotation != null) {
			if (annotation.getX1() == start.doubleValue() && annotation.getX2() == end.doubleValue())
				return;
			eventAnnotations.remove(event);
			roastingChart.removeAreaAnnotatation(annotation);
		}
		try {
			annotation = roastingChart.annotateArea(start, end, referenceTime, text, color);
			eventAnnotations.put(event, annotation);
		} catch (Exception ex) {
			throw new RuntimeException("Error adding annotation", ex);
		}
	}

	/**
	 * Draws the roast phases from the marked events, each keyed by the event that ends it. With
	 * colorChange at 300000, firstCrack at 480000 and a duration of 540000: drying spans 0 to
	 * 300000, Maillard 300000 to 480000, development 480000 to 540000.
	 */
	public void updateModulationStages() {
		Long colorChangeTime = roastingModel.getEventTime("colorChange");
		Long firstCrackTime = roastingModel.getEventTime("firstCrack");
		Map<String, Long> modulationPhases = Collections.emptyMap();
		if (roastingModel.getCurrentReference() != null) {
			modulationPhases = roastingModel.getCurrentReference().getModulationPhases();
		}
		// Drying runs to the color change, or to first crack when only that is marked, or to the
		// current time when neither is.
		if (colorChangeTime == null && firstCrackTime == null) {
			Long referenceTime = modulationPhases.get("drying");
			updateAnnotation("colorChange", 0L, roastingModel.getDuration(), referenceTime, Messages
				.m_("Drying"), SwingUtil.COLOR_DRYING);
		} else if (colorChangeTime != null) {
			Long referenceTime = modulationPhases.get("drying");
			updateAnnotation("colorChange", 0L, colorChangeTime, referenceTime, Messages
				.m_("Drying"), SwingUtil.COLOR_DRYING);
		} else if (firstCrackTime != null) {
			Long referenceTime = modulationPhases.get("drying");
			updateAnnotation("colorChange", 0L, firstCrackTime, referenceTime, Messages
				.m_("Drying"), SwingUtil.COLOR_DRYING);
		}

		if (colorChangeTime != null) {
			if (firstCrackTime != null) {
				Long referenceTime = modulationPhases.get("maillard");
				updateAnnotation("firstCrack", colorChangeTime, firstCrackTime, referenceTime,
					Messages.m_("Maillard"), SwingUtil.COLOR_MAILLARD);
			} else {
				Long referenceTime = modulationPhases.get("maillard");
				updateAnnotation("firstCrack", colorChangeTime, roastingModel.getDuration(),
					referenceTime, Messages.m_("Maillard"), SwingUtil.COLOR_MAILLARD);
			}
		}

		if (firstCrackTime != null) {
			Long referenceTime = modulationPhases.get("development");
			updateAnnotation("end", firstCrackTime, roastingModel.getDuration(), referenceTime, Messages
				.m_("Development"), SwingUtil.COLOR_DEVELOPMENT);
		}
	}

	/**
	 * Opens the measurement window on the Swing thread and creates it on first use with the
	 * roast's active chart-visible curves. Switching the roast to its own profile on the FX thread
	 * adds the reference curves to it. roastingModel must be set.
	 */
	public void showMeasurementWindow() {
		SwingUtilities.invokeLater(() -> {
			if (curvesFrame == null) {
				curvesFrame = new CurvesFrame();
				swingController.restoreFrameState(curvesFrame);
				for (Channel channel : roastingModel.getChannels()) {
					if (channel.isActive() && channel.isVisible(Channel.Visibility.CHART)) {
						CurveModel curveModel = roastingModel.getCurveModel(channel);
						curvesFrame.getTableModel().addCurveModel(curveModel, true);
					}
				}
				if (roastingModel.getRoast().getProfile() != null) {
					Profile profile = appModel.getProfiles().get(roastingModel.getRoast().getProfile());
					Platform.runLater(() -> {
						switchProfile(profile);
					});
				}
				SwingUtilities.invokeLater(() -> {
					curvesFrame.toFront();
				});
			}
			curvesFrame.setVisible(true);
		});
	}

	/**
	 * Lets the user save the packed log files as a zip; failures show a critical message.
	 */
	public void exportFiles() {
		try {
			FileChooser fileChooser = new FileChooser();
			fileChooser.setInitialDirectory(FileUtils.getUserDirectory());
			fileChooser.setInitialFileName("ri.log.zip");
			fileChooser.setSelectedExtensionFilter(new FileChooser.ExtensionFilter(Messages.m_("ZIP files (.zip)"), "zip"));
			File zipFile = fileChooser.showSaveDialog(application.getStage());
			if (zipFile != null) {
				swingController.packFiles(zipFile);
			}
		} catch (Exception ex) {
			log.error("Error zipping files", ex);
			publishMessage(MessageListener.MessageType.CRITICAL, Messages.m_("Error packing files"));
		}
	}

	/**
	 * Packs the logs into a temporary zip, sends it with a support ticket and deletes the zip. The
	 * ticket number is the trailing digits of the returned URL ("…/4711" gives "4711") or "?". On
	 * success the form is cleared; a null URL or an error gives the failure message.
	 */
	public void createSupportTicket(String subject, String description) {
		try {
			File tempZipFile = File.createTempFile("ri.log.", ".zip");
			tempZipFile.deleteOnExit();
			swingController.packFiles(tempZipFile);
			URL ticketUrl = connection.createSupportTicket(subject, description, tempZipFile);
			FileUtils.deleteQuietly(tempZipFile);
			if (ticketUrl != null) {
				log.info(String.format("Support ticket created: %s", ticketUrl));
				String ticketId = "?";
				Matcher matcher = Pattern.compile(".+/(\\d+)").matcher(ticketUrl.toString());
				if (matcher.matches()) {
					ticketId = matcher.group(1);
				}
				publishMessage(
					MessageListener.MessageType.INFO,
					Messages
						.m_(
							"A support ticket (#{0}) has been created. A support representative will send you a personal response.\nWe have sent you a ticket confirmation email to {1}. If you want to add comments or an update, simply respond to the confirmation email.",
							ticketId, appModel.getUserName()));
				JavaFxUtil.newRecursiveChildrenStream((Parent) ticketPopOver.getContentNode())
					.filter(e -> e instanceof TextInputControl).forEach(e -> ((TextInputControl) e).setText(null));
				ticketPopOver.hide();
				return;
			}
		} catch (Exception ex) {
			log.error("Error creating support ticket", ex);
		}
		ticketPopOver.hide();
		publishMessage(
			MessageListener.MessageType.CRITICAL,
			Messages
				.m_("The support ticket could not be created!\nPlease try again or contact us directly\nby sending an email to support@pelviria.com."));
	}

	/**
	 * A list passed by the AppModel refills the production panel on the FX thread.
	 */
	@Override
	public void update(java.util.Observable o, Object arg) {
		if (o instanceof AppModel && arg instanceof List<?>) {
			Platform.runLater(() -> {
				mainPanelController.populateProductionPanel((Collection) arg);
			});
		}
	}

	/**
	 * Applies new settings on the FX thread: replay availability and chart axes. During a roast
	 * the stop timer is restarted for the time left, e.g. 900000 ms maximum minus 600000 ms
	 * elapsed gives 300000 ms.
	 */
	@Override
	public void settingsChanged(AppModel appModel) {
		Platform.runLater(() -> {
			if (!state.getRoastInProgress()) {
			}
			state.setReplayEnabled(appModel.getPreferences().isReplayEnabled());
			if (Objects.nonNull(roastingModel)) {
				startStopRoastingTimer(
						appModel.getPreferences().getMaxRoastingTime() - roastingModel.getDuration().intValue());
			}
			updateChart();
		});
	}

	@Override
	public void tasksReceived(Collection<WorkerTask> tasks) {
		log.info(MessageFormat.format("{0} tasks received", tasks.size()));
		Platform.runLater(() -> mainPanelController.populateTasksPanel(tasks));
	}

	/**
	 * Refreshes workers, schedules, profiles and lots on the FX thread. A scheduled row that was
	 * selected is cleared while the list is refilled and reselected if it still exists. Profiles
	 * and lots are reset only outside a roast, keeping the lots chosen on the panel. A schedule
	 * that vanished is cleared, with the profile selection too when no roast runs.
	 */
	@Override
	public void dataReceived(Collection<String> persons, Collection<Profile> profiles, Collection<Lot> lots) {
		Platform.runLater(() -> {
			mainPanelController.populateWorkerSelection(persons,
					appModel.getSelectedRoastingPerson() != null ? appModel.getSelectedRoastingPerson()
							: MainPanelController.CURRENT_USER_SELECTION);
			Long lastScheduleId = appModel.getCurrentScheduleId();
			Scheduled lastSchedule = appModel.getScheduledRoasts().stream()
					.filter(s -> s.getId().equals(lastScheduleId)).findFirst().orElse(null);
			boolean scheduledSelected = false;
			if (mainPanelController.getProductionList().getSelectionModel()
					.getSelectedItem() instanceof Scheduled) {
				scheduledSelected = true;
				mainPanelController.getProductionList().getSelectionModel().clearSelection();
			}
			mainPanelController.populateProductionPanel(appModel.getScheduledRoasts(), state);
			if (!state.getRoastInProgress() && profiles != null) {
				int i = 0;
				Long[] lotIds = new Long[mainPanelController.getSelectedLots().length];
				for (Lot lot : mainPanelController.getSelectedLots()) {
					lotIds[i++] = lot != null ? lot.getId() : null;
				}
				resetProfiles();
				mainPanelController.resetLots(appModel, lotIds);
			}
			if (lastSchedule != null) {
				if (scheduledSelected) {
					mainPanelController.getProductionList().getSelectionModel().select(lastSchedule);
				}
				selectSchedule(lastSchedule);
			} else if (lastScheduleId != null) {
				resetSchedule();
				if (!state.getRoastInProgress()) {
					mainPanelController.getProfileSelect().getSelectionModel().clearSelection();
				}
			}
			mainPanelController.getProductionList().refresh();
		});
	}

	/**
	 * A negative count marks the sync status as failed; tasks are synced afterwards either way.
	 */
	@Override
	public void roastsUploaded(int count) {
		Platform.runLater(() -> {
			mainPanelController.setSyncStatus(count >= 0 ? StatusDot.Status.SUCCESS : StatusDot.Status.ERROR);
		});
		syncTasks();
	}

	// ============================================================================================
	// Roasting
	// ============================================================================================
	private void startStopRoastingTimer(int delay) {
		stopStopRoastingTimer();
		stopRoastingTimer = new Timeline(new KeyFrame(new Duration(delay), this::onStopRoastingTimerElapsed));
		stopRoastingTimer.play();
	}

	private void stopStopRoastingTimer() {
		if (stopRoastingTimer != null) {
			stopRoastingTimer.stop();
			stopRoastingTimer = null;
		}
	}

	/**
	 * Starts the overrun timer at the maximum roast time, plus 60000 ms for detection when auto
	 * detection is on. Pending control writes, such as the reset after the last replay, are
	 * cancelled. A roast already started (no detection) ends the between-batch period here.
	 */
	@Override
	public void roastingStarted(RoastingModel roastingModel) {
		startStopRoastingTimer(appModel.getPreferences().getMaxRoastingTime()
				+ (appModel.getPreferences().isAutoDetectionEnabled() ? 60000 : 0));
		controlFutures.stream().forEach(f -> f.cancel(false));
		controlFutures.clear();
		// A roast started without detection ends the between-batch period at once.
		if (roastingModel.isStarted()) finishBetweenBatchModel();
	}

	/**
	 * A forced or detected start: the timer gets the remaining time, the primary button becomes
	 * Stop, the start marker is set, the phase becomes ROASTING and the between-batch period ends.
	 * Must run on the FX thread.
	 */
	@Override
	public void roastingForced(RoastingModel roastingModel) {
		assert Platform.isFxApplicationThread();
		startStopRoastingTimer(
				appModel.getPreferences().getMaxRoastingTime() - roastingModel.getDuration().intValue());
		mainPanelController.getPrimaryButton().setGraphic(new ImageView(JavaFxUtil.ICON_STOP));
		mainPanelController.getPrimaryButton().setText(Messages.m_("Stop"));
		mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
		roastingChart.setStartMarker(roastingModel.getStartOffset());
		state.setPhase(JavaFxApplicationState.Phase.ROASTING);
		finishBetweenBatchModel();
	}

	@Override
	public void roastingAborted(RoastingModel roastingModel) {
		stopStopRoastingTimer();
	}

	/**
	 * Marks the end on the chart and sets the STOPPED phase; predictions are switched off. With
	 * the between-batch protocol the time axis shows at least 240 s past the end (a 600000 ms
	 * roast gives 840 s) and a 15-minute between-batch area is drawn.
	 */
	@Override
	public void roastingStopped(RoastingModel roastingModel) {
		assert Platform.isFxApplicationThread();
		stopStopRoastingTimer();
		roastingChart.setEndMarker(roastingModel.getDuration());
		state.setPhase(JavaFxApplicationState.Phase.STOPPED);
		if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			long minBetweenBatchUpperBound = (roastingModel.getDuration() / 1000) + (4 * 60);
			if (roastingChart.getTimeRangeUpperBound() < minBetweenBatchUpperBound) {
				roastingChart.setTimeRangeUpperBound(minBetweenBatchUpperBound);
			}
			roastingChart.setBetweenBatchAnnotation(roastingModel.getDuration(),
					roastingModel.getDuration() + (15 * 60 * 1000));
		}
		mainPanelController.getSmartPredictionsSwitchToggle().onProperty().set(false);
	}

	@Override
	public void roastingFinalized(RoastingModel roastingModel) {
		// Nothing to do here
	}

	@Override
	public void startDetected(RoastingModel model, Date startDate) {
		// The detected start is forced on the FX thread, which triggers roastingForced.
		Platform.runLater(() -> roastingManager.forceStart(model, startDate));
	}

	@Override
	public void truningPointDetected(RoastingModel model, Date turningPointDate) {
		model.setTurningPoint(turningPointDate);
		model.notifyObservers();
		// The marker time is relative to the roast start.
		long time = turningPointDate.getTime() - model.getStartDate().getTime();
		Platform.runLater(() -> roastingChart.addTimeMarker(time, Messages.m_("Turning point")));
	}

	@Override
	public void endDetected(RoastingModel model, Date endDate) {
		// Asks on the FX thread whether to stop; only YES sets the detected end date and stops the
		// roast.
		Platform.runLater(() -> {
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
					Messages.m_("End of roast detected! Do you want to stop roasting?"), ButtonType.YES,
					ButtonType.NO);
			alert.setTitle(Messages.m_("Curve analyzer"));
			alert.setHeaderText(null);
			alert.resultProperty().addListener((InvalidationListener) e -> {
				if (ButtonType.YES.equals(alert.getResult())) {
					model.setEndDate(endDate);
					model.notifyObservers();
					stopRoasting();
				}
			});
			JavaFxUtil.center(application.getStage(), alert).show();
		});
	}

	// ==============================================================================
	// Event Handler
	// ==============================================================================

	private void onStopRoastingTimerElapsed(ActionEvent e) {
		// The prompt appears only if a roast is still in progress when the timer fires, and it
		// does not block.
		if (state.getRoastInProgress()) {
			Platform.runLater(() -> {
				Alert alert = new Alert(
						Alert.AlertType.CONFIRMATION,
						Messages.m_("This roast seems to have run past the set time! Do you want to stop roasting?"),
						ButtonType.YES, ButtonType.NO);
				alert.setTitle(Messages.m_("Stop roasting"));
				alert.setHeaderText(null);
				alert.resultProperty().addListener((InvalidationListener) ae -> {
					if (ButtonType.YES.equals(alert.getResult())) {
						stopRoasting();
					}
				});
				JavaFxUtil.center(application.getStage(), alert).show();
			});
		}
	}

	private void updateFlickPanelPosition(ChartViewer roastingChartPanel, ObservableValue v, Number o, Number n) {
		setFlickPredictionPanelPosition(roastingChartPanel, flickPredictionPanel);
	}

	private void onChartUpdate(ActionEvent e) {
		updateChart();
	}

	/**
	 * Touch and gesture events are consumed so the chart viewer does not react to them.
	 */
	private static void consumeGesture(GestureEvent e) {
		e.consume();
	}

	private static void consumeTouch(TouchEvent e) {
		e.consume();
	}

	private static void cancelSyncOnDialogClose(Task syncTask, DialogEvent e) {
		syncTask.cancel(true);
	}

	private void onWindowClose(WindowEvent e) {
		close(e);
	}

	private void openPasswordForgottenPage(URI passwordForgottenUri, ActionEvent e) {
		application.getHostServices().showDocument(passwordForgottenUri.toString());
	}

	/**
	 * The between-batch period moves with the chosen end: end 590000 against a 600000 ms duration
	 * gives -10000. It needs the model that stopRoasting creates before the finish form is filled.
	 */
	private void updateOffsetOnEndChange(ObservableValue s, Long o, Long n) {
		if (n == null) {
			return;
		}
		appModel.getBetweenBatchModel().setOffset(n - roastingModel.getDuration());
	}

	private void onFinishRequested(ActionEvent e) {
		finishRoasting();
	}

	private void onProfileButtonAction(ActionEvent e) {
		showProfilePopup((Node) e.getSource());
	}

	/**
	 * The profile is switched only when the selection actually changed; the popup closes in either
	 * case.
	 */
	private void onProfileSelected(ObservableValue s, Profile o, Profile n) {
		if (o != n) {
			switchProfile(n);
		}
		profilePopOver.hide();
	}

	private void onAbortRequested(ActionEvent e) {
		abortRoasting();
	}

	private void onForceStartRequested(ActionEvent e) {
		forceStart();
	}

	/**
	 * Turning predictions off detaches the listener, clears its data and removes the prediction
	 * mark; turning them on attaches it again.
	 */
	private void onSmartPredictionsToggled(CurveModel curveModel, CurvePredictionListener predictionListener,
			ObservableValue v, Boolean o, Boolean n) {
		if (!n) {
			curveModel.removeListener(predictionListener);
			predictionListener.clear();
			roastingChart.removePredictionAnnotation();
		} else {
			curveModel.addListener(predictionListener);
		}
	}

	private void onChartPreferencesRequested(ActionEvent e) {
		showChartPreferences();
	}

	private void onSyncRequested(ActionEvent e) {
		syncAll();
	}

	/**
	 * During setup with the connection override active, a primary click is consumed and the
	 * button's action fired directly.
	 */
	private void onPrimaryClickOverride(MouseEvent e) {
		if (e.getButton() == MouseButton.PRIMARY && mainPanelController.isConnectedOveride()
				&& JavaFxApplicationState.Phase.SETUP.equals(state.getPhase())) {
			e.consume();
			mainPanelController.getPrimaryButton().fire();
		}
	}

	private void onStartRequested(ActionEvent e) {
		startRoasting();
	}

	private void onStartRequestedSecondary(ActionEvent e) {
		startRoasting();
	}

	private void onReplayRequested(ActionEvent e) {
		replayRoasting();
	}

	private void focusMainPanel(WindowEvent e) {
		mainPanelController.requestFocus();
	}

	private void onReplayPauseChanged(ObservableValue s, Boolean o, Boolean n) {
		// The switch shows "replaying", so replayers are paused when it turns off.
		replayers.forEach(r -> r.setPaused(!n));
	}

	private void onRi5ReleaseDismissed(MessageBox ri5ReleasePanel, ActionEvent e) {
		mainPanelController.removeMessagePanel(ri5ReleasePanel);
	}

	private void onWarningDismissed(MessageBox warningPanel, ActionEvent e) {
		mainPanelController.removeMessagePanel(warningPanel);
	}

	/**
	 * Becoming active shows the roast's profile in the status; every other change clears the
	 * status.
	 */
	private void onRoastingActiveChanged(ObservableValue v, Boolean o, Boolean n) {
		if (!o && n) {
			updateStatus(appModel.getProfiles().get(roastingModel.getRoast().getProfile()));
		} else {
			updateStatus(null);
		}
	}

	/**
	 * roastingStopped switches the toggle off after entering STOPPED, so skipping that phase keeps
	 * the user's choice for the next roast.
	 */
	private void onSmartPredictionsChanged(ObservableValue v, Boolean o, Boolean n) {
		if (!JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
			preferences.getPreferences().putBoolean("smartPredictionsEnabled", n);
		}
	}

	private void onSupportButtonAction(ActionEvent e) {
		if (ticketPopOver.isShowing()) {
			ticketPopOver.hide();
		} else {
			Point2D anchorPoint = mainPanelController.getSupportButton().localToScreen(0.0, 0.0);
			ticketPopOver.setAnchorLocation(PopupWindow.AnchorLocation.CONTENT_BOTTOM_LEFT);
			ticketPopOver.show(application.getStage(), anchorPoint.getX(), anchorPoint.getY());
		}
	}

	private void onTicketSubmitted(TicketPanel ticketPanel, ActionEvent e) {
		createSupportTicket(ticketPanel.getSubject(), ticketPanel.getDescription());
	}

	/**
	 * Stores the chosen profile and fills the start panel from it: the batch size as start weight
	 * in the preferred unit, and the first lot of each component. The array has at least one slot;
	 * components without lots leave trailing nulls, so three components with the second empty give
	 * [a, c, null].
	 */
	private void onStartProfileChanged(ObservableValue c, Profile o, Profile n) {
		Profile profile = n;
		appModel.setSelectedProfile(profile);
		mainPanelController.populateStartPanel(appModel);
		Long[] componentLotIds;
		if (profile != null) {
			if (profile.getBatchSize() != null) {
				mainPanelController.setStartWeight(
						profile.getBatchSize().toUnit(appModel.getPreferences().getWeightUnit()).getAmount());
			}
			componentLotIds = new Long[Math.max(1, profile.getComponents().size())];
			int i = 0;
			for (BlendComponent component : profile.getComponents()) {
				if (!component.getLotIds().isEmpty()) {
					componentLotIds[i++] = component.getLotIds().iterator().next();
				}
			}
		} else {
			componentLotIds = new Long[1];
		}
		mainPanelController.resetLots(appModel, componentLotIds);
		mainPanelController.setStartPanelReference(profile, appModel);
	}

	private void onKeyReleased(KeyEvent k) {
		// Shift is tracked so the preferences can open with the demo options.
		shiftDown.set(k.isShiftDown());
		// The override is dropped unless Ctrl and Alt are both still held and the released key is
		// not R.
		if (!k.isControlDown() || !k.isAltDown() || KeyCode.R == k.getCode()) {
			mainPanelController.setConnectedOveride(false);
		}
	}

	private void onKeyPressed(KeyEvent k) {
		shiftDown.set(k.isShiftDown());
		// Ctrl+Alt or Ctrl+R turns on the connection override.
		if (k.isControlDown() && (k.isAltDown() || KeyCode.R == k.getCode())) {
			mainPanelController.setConnectedOveride(true);
		}
	}

	/**
	 * The sentinel is matched by identity and stored as null, meaning the logged-in user.
	 */
	private void onRoastingPersonChanged(ObservableValue s, String o, String n) {
		appModel.setSelectedRoastingPerson(
				MainPanelController.CURRENT_USER_SELECTION == n ? null : n);
		mainPanelController.setUserInfo(appModel.getUserInfo());
	}

	private void onBulkPrintMenuAction(ContextMenu printMenu, ActionEvent e) {
		printMenu.show(mainPanelController.getBulkPrintButton(), Side.BOTTOM, 0, 0);
	}

	private void onTasksEditCommit(ListView.EditEvent e) {
		syncTasksBlocking();
	}

	private void onToggleSelectAll(ActionEvent e) {
		// With nothing selected everything is selected; otherwise the selection is cleared.
		if (mainPanelController.getProductionList().getSelectionModel().getSelectedIndices().size() == 0) {
			mainPanelController.getProductionList().getSelectionModel().selectAll();
		} else {
			mainPanelController.getProductionList().getSelectionModel().clearSelection();
		}
	}

	private ListCell createProductionCell(ListView p) {
		return new ProductionListCell();
	}

	/**
	 * Every child must be a ChannelStatusLabel; the flag passed is true when the stage width is
	 * 800 or less.
	 */
	private void onChannelPanelWidthChanged(ObservableValue s, Number o, Number n) {
		for (Node node : mainPanelController.getChannelStatusPanel().getChildren()) {
			ChannelStatusLabel csl = (ChannelStatusLabel) node;
			csl.setupFonts(n.intValue() <= 800);
		}
	}

	private void onRoastInfoClose(ActionEvent e) {
		roastInfoWindow.hide();
	}

	private void onEndTimeChanged(ObservableValue s, Long o, Long n) {
		if (n == null) {
			return;
		}
		// A null end time is ignored.
		roastingChart.setEndMarker(n);
	}

	private void onStartTimeChanged(ObservableValue s, Long o, Long n) {
		roastingChart.setStartMarker(n);
	}

	private void printSelectedLegacy(ActionEvent e) {
		// Prints only when at least one roast is selected.
		if (mainPanelController.getProductionList().getSelectionModel()
				.getSelectedItems().stream().anyMatch(i -> i instanceof Roast)) {
			Roast[] selectedRoasts =
					mainPanelController.getProductionList().getSelectionModel()
							.getSelectedItems().stream().filter(i -> i instanceof Roast).map(i -> (Roast) i)
							.toArray(s -> new Roast[s]);
			printRoastsLegacy(selectedRoasts);
		}
	}

	private void printSelectedCustom(ActionEvent e) {
		// Prints only when at least one roast is selected.
		if (mainPanelController.getProductionList().getSelectionModel()
				.getSelectedItems().stream().anyMatch(i -> i instanceof Roast)) {
			Roast[] selectedRoasts =
					mainPanelController.getProductionList().getSelectionModel()
							.getSelectedItems().stream().filter(i -> i instanceof Roast).map(i -> (Roast) i)
							.toArray(s -> new Roast[s]);
			printRoastsCustom(selectedRoasts);
		}
	}

    /**
     * Prints the labels with the printer and page set in the custom dialog at high quality and
     * remembers that printer, orientation and label size for next time. The job name counts the
     * extra roasts: three roasts give "Roast <tag> + 2".
     */
    private void onPrintCustom(Roast[] roasts, AppModel model, ActionEvent e) {
        printWindow.hide();
        Printer printer = printWindowController.getSelectedPrinter();
        PrinterJob printerJob = PrinterJob.createPrinterJob(printer);
        String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
        if (roasts.length > 1) {
            jobName = jobName + " + " + (roasts.length - 1);
        }
        printerJob.getJobSettings().setJobName(jobName);
        printerJob.getJobSettings().setPrintQuality(PrintQuality.HIGH);
        Paper paper = PrintHelper.createPaper("CustomLabel",
                printWindowController.getWidth().doubleValue(),
                printWindowController.getHeight().doubleValue(), JavaFxUtil.toPrintUnit(printWindowController.getUnit()));
        PageLayout pageLayout = printer.createPageLayout(paper, printWindowController.getOrientation(), 0, 0, 0, 0);
        printerJob.getJobSettings().setPageLayout(pageLayout);
        log.info(String.format("Printing job %s to %s ", printerJob.getJobSettings().getJobName(), printerJob.getPrinter()));
        List<RoastLabel> labels = new ArrayList<>();
        for (Roast roast : roasts) {
            RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast), new QrCodeRenderer((int) (model.getPreferences().getPrintFontSize() * 30), (int) (model.getPreferences().getPrintFontSize() * 30), .25));
            roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
            roastLabel.setPrefHeight(pageLayout.getPrintableHeight());
            Scene scene = new Scene(roastLabel, pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
            scene.getStylesheets().add(JavaFxController.STYLE_SHEET);
            scene.getRoot().setStyle(String.format("-fx-font-size: %spt", model.getPreferences().getPrintFontSize()));
            Stage stage = new Stage();
            stage.setScene(scene);
            stage.show();
            stage.hide();
            labels.add(roastLabel);
        }
        preferences.getPreferences().put("PrinterJob.printer", printerJob.getPrinter().getName());
        preferences.getPreferences().put("PrinterJob.orientation", pageLayout.getPageOrientation().name());
        preferences.getPreferences().putDouble("PrintDialog.pageFormat.width", printWindowController.getWidth().doubleValue());
        preferences.getPreferences().putDouble("PrintDialog.pageFormat.height", printWindowController.getHeight().doubleValue());
        printRegions(printerJob, labels.toArray(new Region[labels.size()]));
    }

    private void onPrintPreview(AppModel model, Roast[] roasts, ActionEvent e) {
        // Only the first roast is previewed.
        previewRoast(RoastLabel.toData(model, roasts[0]), model.getPreferences().getPrintFontSize());
    }

    private void onSwitchToSystemDialogue(AppModel model, Roast[] roasts, ActionEvent e) {
        printWindow.hide();
        printRoasts(model, roasts);
    }

    /**
     * Maps the shortcuts to roast actions by phase: Ctrl+R resets axes, Ctrl+S forces start or
     * stops, Ctrl+1 to Ctrl+3 add first crack, second crack or color change, Ctrl+X aborts and
     * Ctrl+F finishes. Outside a roast Ctrl+S starts from setup.
     */
    private void onShortcutKeyPressed(KeyCodeCombination ctrlR, KeyCodeCombination ctrlS, KeyCodeCombination ctrl1, KeyCodeCombination ctrl2, KeyCodeCombination ctrl3, KeyCodeCombination ctrlX, KeyCodeCombination ctrlF, KeyCodeCombination add, KeyCodeCombination arrowUp, KeyCodeCombination subtract, KeyCodeCombination arrowDown, KeyEvent e) {
        if (state.getRoastInProgress()) {
            if (ctrlR.match(e)) {
                resetChartAxes();
                e.consume();
            } else if (ctrlS.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.DETECTING)) {
                forceStart();
                e.consume();
            } else if (ctrlS.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
                mainPanelController.getPrimaryButton().fire();
                e.consume();
            } else if (ctrl1.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
                // These comment shortcuts are not consumed, so the key press continues to its
                // target.
                roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "firstCrack", null));
            } else if (ctrl2.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
                roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "secondCrack", null));
            } else if (ctrl3.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.ROASTING)) {
                roastingModel.addComment(new RoastingComment(roastingModel.getDuration(), "colorChange", null));
            } else if (ctrlX.match(e)) {
                abortRoasting();
                e.consume();
            } else if (ctrlF.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.STOPPED)) {
                finishRoasting();
                e.consume();
            }
        } else if (ctrlS.match(e) && state.getPhase().equals(JavaFxApplicationState.Phase.SETUP)) {
            mainPanelController.getPrimaryButton().fire();
            e.consume();
        }
        // Plus and minus adjust gas whenever the gas control is visible; the arrow keys do so only
        // while ROASTING, since && binds tighter than ||.
        if (mainPanelController.getGasControl().isVisible() &&
                (add.match(e) || JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase()) && arrowUp.match(e))) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Increasing gas manually by shortcut %s", e.getCode()));
            }
            e.consume();
            mainPanelController.getGasControl().inc();
        } else if (mainPanelController.getGasControl().isVisible() &&
                (subtract.match(e) || JavaFxApplicationState.Phase.ROASTING.equals(state.getPhase()) && arrowDown.match(e))) {
            if (log.isDebugEnabled()) {
                log.debug(String.format("Decreasing gas manually by shortcut %s", e.getCode()));
            }
            e.consume();
            mainPanelController.getGasControl().dec();
        }
    }

    private void onOnlineHelpSelected(ActionEvent e) {
        application.getHostServices().showDocument("https://help.roaster.example");
    }

    private void onExportLogFilesSelected(ActionEvent e) {
        exportFiles();
    }

    private void onKeyboardShortcutsSelected(ActionEvent e) {
        SwingUtilities.invokeLater(() -> swingController.showKeyboardShortcuts());
    }

    private void onLinkSelected(URI uri, ActionEvent e) {
        application.getHostServices().showDocument(uri.toString());
    }

    private void onMeasurementValuesSelected(ActionEvent e) {
        SwingUtilities.invokeLater(() -> showMeasurementWindow());
    }

    private void onScheduledRoastsSelected(ActionEvent e) {
        SwingUtilities.invokeLater(() -> swingController.showRoasts(1));
    }

    private void onCompletedRoastsSelected(ActionEvent e) {
        SwingUtilities.invokeLater(() -> swingController.showRoasts(0));
    }

    private void onExitSelected(ActionEvent e) {
        close();
    }

    private void onLogoutSelected(ActionEvent e) {
        logout();
    }

    private void onPreferencesSelected(ActionEvent e) {
        showPreferences(e);
    }

    private void onSynchronizeSelected(ActionEvent e) {
        syncAll();
    }

    private static void cancelSyncTask(Task syncTask, DialogEvent e) {
        syncTask.cancel(true);
    }

    private void onPreferencesCancel(ActionEvent ce) {
        preferencesWindow.hide();
    }

    private void onPreferencesSave(ActionEvent se) {
        savePreferences();
    }

    private void onResetHints(ActionEvent re) {
        appModel.getHints().clear();
    }

    private void onStopRequested(ActionEvent e) {
        stopRoasting();
    }

    private void onStopConfirmed(ActionEvent e) {
        stopRoasting();
    }

    /**
     * Refreshes the main window once per second: last sync, ambient temperature, channel status,
     * between-batch timer, roast timer, reference sidebar, event auto-marking, comment hiding,
     * secondary timer and phases.
     */
    private void onTimerTick(ActionEvent e) {
        String lastSynced = appModel.getSyncTime() > 0 ? prettyTime.format(new Date(appModel.getSyncTime())) : Messages.m_("Never");
        mainPanelController.lastSyncedProperty().set(Messages.m_("Last synced: {0}", lastSynced));
        Measure ambientTemperature = measurementHub.getAmbientTemperature();
        if (ambientTemperature != null) {
            mainPanelController.setSourceStatusValue(ambientTemperature.toUnit(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS)));
        }
        // A running roast feeds the status panels; otherwise, after the end, the hub's live values
        // are shown.
        if (roastingModel != null && roastingModel.getEndDate() == null) {
            mainPanelController.updateStatusPanels(roastingModel);
        } else {
            mainPanelController.updateStatusPanels(measurementHub);
        }
        if (appModel.getBetweenBatchModel() != null) {
            long betweenBatchTime = measurementHub.getTime() - appModel.getBetweenBatchModel().getStartDate().getTime();
            // A between-batch start in the future shows as 0.
            mainPanelController.getBetweenBatchTimerLabel().setTime(betweenBatchTime > 0 ? betweenBatchTime : 0);
        }
        if (roastingModel != null) {
            long duration;
            // Once stopped and an end time is set, the elapsed time comes from the finish panel's
            // start and end times instead of the model.
            if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase()) && finishPanel.getEndTime() != null) {
                duration = finishPanel.getEndTime() - finishPanel.getStartTime();
            } else {
                duration = roastingModel.getDuration();
            }
            mainPanelController.getTimerLabel().setTime(duration);
            mainPanelController.getUpcomingCommentsPanel().getChildren().clear();
            Roast reference = appModel.getReferences().get(roastingModel.getRoast().getProfile());
            if (reference != null && roastingModel.getCurves().containsKey("beanTemperature")) {
                Measure currentTemp = roastingModel.getTempAtTime(duration);
                Collection<RoastingComment> comments = reference.getCommentsWithControl();
                // Sidebar shows the last comment already passed plus the next
                // getNumCommentsSidebar comments at or after the current time, taken in the order
                // the reference returns them.
                List<RoastingComment> passedComments = comments.stream()
                        .filter(c -> appModel.isCommentEnabledInSidebar(c))
                        .filter(c -> c.getTime() < duration)
                        .sorted(Collections.reverseOrder(new RoastingComment.TimeComparator()))
                        .limit(1).collect(Collectors.toList());
                List<RoastingComment> upcomingComments = comments.stream()
                        .filter(c -> appModel.isCommentEnabledInSidebar(c))
                        .filter(c -> c.getTime() >= duration)
                        .limit(appModel.getPreferences().getNumCommentsSidebar())
                        .collect(Collectors.toList());
                Stream.concat(passedComments.stream(), upcomingComments.stream()).forEach(sidebarComment -> {
                    Measure sidebarTemp = Optional.ofNullable(reference.getTempAtTime(sidebarComment.getTime()))
                            .map(m -> m.toUnit(appModel.getPreferences().getUnit(Unit.CELSIUS)))
                            .orElse(null);
                    CommentLabel commentLabel = new CommentLabel(event -> addCommentAtTemperature(sidebarTemp, sidebarComment, (ActionEvent) event), JavaFxUtil.ICON_CHECK);
                    // Adding a sidebar comment is disabled when the roast already has a comment at
                    // that time, or after the turning point when the reference temperature is
                    // above the current one.
                    commentLabel.getEditButton().setDisable(roastingModel.getComment(sidebarComment.getTime()) != null
                            || (roastingModel.getTurningPoint() != null && sidebarTemp != null && currentTemp != null && sidebarTemp.getAmount() > currentTemp.getAmount()));
                    // Start, end, turning point and control comments cannot be added from the
                    // sidebar.
                    commentLabel.getEditButton().setVisible(
                            sidebarComment.getEvent() == null
                            || (!"start".equals(sidebarComment.getEvent()) && !"end".equals(sidebarComment.getEvent()) && !"turningPoint".equals(sidebarComment.getEvent()) && !sidebarComment.getEvent().matches(".+[cC]ontrol")));
                    mainPanelController.getUpcomingCommentsPanel().getChildren().add(commentLabel);
                    commentLabel.init(sidebarComment, sidebarTemp);
                    if ("gasControl".equals(sidebarComment.getEvent())) {
                        // Gas-control rows show a replay icon that turns green while replaying.
                        commentLabel.graphicProperty().bind(Bindings.createObjectBinding(() -> {
                            ImageView imageView = new ImageView(state.isReplaying() ? JavaFxUtil.ICON_REPLAY_GREEN : JavaFxUtil.ICON_REPLAY_LIGHTGREY);
                            imageView.setFitWidth(15);
                            imageView.setPreserveRatio(true);
                            return imageView;
                        }, state.replayingProperty()));
                    }
                });
                // A blank row at the top keeps the layout when nothing has passed yet.
                if (passedComments.isEmpty()) {
                    mainPanelController.getUpcomingCommentsPanel().getChildren().add(0, new CommentLabel());
                }
                // Pads with blank rows: 3 rows wanted, 5 enabled comments and 1 upcoming give 2
                // blanks.
                int maxComments = Math.min(appModel.getPreferences().getNumCommentsSidebar(),
                        (int) comments.stream()
                                .filter(c -> appModel.isCommentEnabledInSidebar(c))
                                .count());
                for (int i = upcomingComments.size(); i < maxComments; i++) {
                    mainPanelController.getUpcomingCommentsPanel().getChildren().add(new CommentLabel());
                }

                if (appModel.getPreferences().isEventAutoMarking()) {
                    // only the first reference event that is still unmarked is considered
                    for (RoastingComment comment : reference.getComments()) {
                        if (comment.getEvent() != null && !state.getAutoMarkedEvents().contains(comment.getEvent()) && Arrays.binarySearch(Defaults.EVENTS_AUTO_MARK, comment.getEvent()) >= 0
                                && appModel.isCommentEnabledInChart(comment)
                                && roastingModel.getEventTime(comment.getEvent()) == null) {
                            if (roastingModel.getTurningPoint() != null) {
                                Measure commentTemp;
                                if ((commentTemp = reference.getTempAtTime(comment.getTime())) != null && currentTemp != null && currentTemp.getAmount() >= commentTemp.getAmount()) {
                                    addAutoComment(new RoastingComment(duration, comment.getEvent(), comment.getText()));
                                }
                            } else if (duration >= comment.getTime()) {
                                addAutoComment(comment.clone());
                            }
                            break;
                        }
                    }
                }

                AtomicInteger i = new AtomicInteger();
                mainPanelController.getUpcomingCommentsPanel().getChildren().stream().forEach(c -> {
                    // Index 1 is the first upcoming row, since index 0 is the passed comment or
                    // its blank.
                    if (i.getAndIncrement() == 1) {
                        c.getStyleClass().add("current");
                    } else {
                        c.getStyleClass().removeIf(s -> "current".equals(s));
                    }
                });
                mainPanelController.getUpcomingCommentsPanel().setVisible(true);
                mainPanelController.getUpcomingCommentsPanel().setManaged(true);

                // Reference comments other than standard events are removed from the chart once
                // passed, by temperature after the turning point when commenting by temperature,
                // otherwise by time.
                if (appModel.getPreferences().isReferenceCommentHistoryHidden()) {
                    Long tpTime = reference.getEventTimes().get("turningPoint");
                    for (RoastingComment comment : reference.getComments()) {
                        if (comment.getEvent() == null || Arrays.binarySearch(Defaults.EVENTS, comment.getEvent()) < 0) {
                            if (appModel.getPreferences().isCommentingByTemp() && tpTime != null && duration > tpTime && comment.getTime() > tpTime) {
                                Measure commentTemp = reference.getTempAtTime(comment.getTime());
                                if (commentTemp != null && currentTemp != null && currentTemp.getAmount() > commentTemp.getAmount()) {
                                    roastingChart.removeComment(comment, REFERENCE_CURVE_NAME);
                                }
                            } else if (duration > comment.getTime()) {
                                roastingChart.removeComment(comment, REFERENCE_CURVE_NAME);
                            }
                        }
                    }
                }
            }
            AppModel.TimerType timerType = appModel.getPreferences().getTimerType();
            if (timerType != null && !AppModel.TimerType.NONE.equals(timerType)) {
                String text = Messages.m_("n/a");
                Long time = null;
                Long firstCrackTime = roastingModel.getEventTime("firstCrack");
                mainPanelController.getPercentageLabel().setVisible(firstCrackTime != null);
                if (firstCrackTime != null) {
                    text = Messages.m_("Development");
                    // Development time is duration minus first crack: 600000 minus 480000 gives
                    // 120000. When stopped, the finish form's start time is added back.
                    time = duration - firstCrackTime;
                    if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
                        time += finishPanel.getStartTime();
                    }
                    Measure developmentTimeRatio = roastingModel.calcDevelopmentTimeRatio(duration, time);
                    if (developmentTimeRatio != null) {
                        // The ratio is in percent and the label takes a fraction.
                        mainPanelController.getPercentageLabel().setPercentage(developmentTimeRatio.getAmount() / 100.0);
                    }
                } else if (AppModel.TimerType.MODULATION.equals(timerType)) {
                    Long colorChangeTime = roastingModel.getEventTime("colorChange");
                    if (colorChangeTime != null) {
                        text = Messages.m_("Maillard");
                        time = duration - colorChangeTime;
                        if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
                            time += finishPanel.getStartTime();
                        }
                    }
                }
                mainPanelController.getSecondaryTimerLabel().setVisible(time != null);
                if (time != null && time >= 0) {
                    mainPanelController.getSecondaryTimerLabel().setText(text);
                    mainPanelController.getSecondaryTimerLabel().setTime(time);
                }
                if (AppModel.TimerType.MODULATION.equals(timerType)) {
                    updateModulationStages();
                }
            }
        }
    }

    /**
     * Adds a sidebar comment and disables its button. After the turning point with a known
     * temperature it is placed at the time the roast reached that temperature; otherwise the
     * reference comment is copied at its own time.
     */
    private void addCommentAtTemperature(Measure commentTemp, RoastingComment comment, ActionEvent e) {
        ((Node)e.getSource()).setDisable(true);
        if (roastingModel.getTurningPoint() != null && commentTemp != null) {
            Long timeForTemp = roastingModel.getTimeForTemp(comment.getTime(), commentTemp.getAmount());
            if (timeForTemp != null) {
                roastingModel.addComment(new RoastingComment(timeForTemp, comment.getEvent(), comment.getText()));
                return;
            }
        }
        roastingModel.addComment(comment.clone());
    }

    /**
     * Requires a second click during a short countdown before the delegate handler is run.
     */
    private class ConfirmStopHandler implements EventHandler<ActionEvent> {
        private final EventHandler<ActionEvent> delegate;
        private Animation animation;
        private String text;
        /**
         * Taken at the first click, so the roast ends when Stop was first pressed, not when it was
         * confirmed.
         */
        private Date stopDate;

        ConfirmStopHandler(EventHandler<ActionEvent> delegate) {
            this.delegate = delegate;
        }

        /**
         * Stops the countdown and restores the button's text and style; does nothing when no
         * countdown runs.
         */
        public void reset(Button button) {
            if (animation != null) {
                animation.stop();
                animation = null;
                button.setText(text);
                button.setStyle(null);
            }
        }

        @Override
        public void handle(ActionEvent e) {
            Button button = (Button)e.getSource();
            // First click starts a countdown of about three seconds; a second click within it
            // confirms, otherwise the button reverts.
            if (animation == null) {
                stopDate = roastingModel.getCurrentEndDate();

                text = button.getText();
                button.setStyle("-fx-text-fill: -fx-color-white; -fx-background-color: -fx-color-warning;");
                animation = new SequentialTransition(
                                                        new Timeline(
                                                                         new KeyFrame(Duration.ONE,
                                                                                         evt -> button
                                                                                                   .setText(
                                                                                                               m_("Confirm in {0}",
                                                                                                                     3)))
                                                        ),
                                                        new Timeline(
                                                                        new KeyFrame(Duration.seconds(1), evt -> button
                                                                                                                   .setText(
                                                                                                                               m_("Confirm in {0}",
                                                                                                                                     2)))
                                                        ),
                                                        new Timeline(
                                                                        new KeyFrame(Duration.seconds(1), evt -> button
                                                                                                                   .setText(
                                                                                                                               m_("Confirm in {0}",
                                                                                                                                     1)))
                                                        ),
                                                        new Timeline(
                                                                        new KeyFrame(Duration.seconds(1),
                                                                                        evt -> reset(button))
                                                        )
                );
                animation.play();
            }
            else {
                reset(button);
                roastingModel.setEndDate(stopDate);
                delegate.handle(e);
            }
        }
    }

    /**
     * List cell for roast and schedule rows. It is disabled while the batch editor is visible
     * unless the editor sits in this cell, and its text wraps when selected.
     */
    public class ProductionListCell extends ListCell<Object> {
        private final ProductionLabel productionLabel = new ProductionLabel();

        ProductionListCell() {
            setPrefWidth(0);

            productionLabel.wrapTextProperty().bind(selectedProperty());
            disableProperty().bind(productionEditor.visibleProperty().and(productionLabel.getUpdatePanel().centerProperty().isNull()));
        }

        /**
         * Updates the server and persists on the caller's thread, then refreshes the row, list and
         * info window on the FX thread.
         */
        private void updateFinalValues(Roast roast) {
            JavaFxController.this.updateFinalValues(roast);
            Platform.runLater(() -> {
                productionLabel.updateRoastData(roast);
                cancelEditing();
                mainPanelController.getProductionList().refresh();
                updateRoastInfo(roast);
            });
        }

        /**
         * An open info window showing this roast is refreshed; one showing another roast is sent
         * behind.
         */
        private void updateRoastInfo(Roast roast) {
            if (roastInfoWindow.isShowing()) {
                if (roast.getLot().getIdTag().equals(roastInfoPanel.getIdTag())) {
                    showRoastInfo(roast);
                } else {
                    Platform.runLater(() -> roastInfoWindow.toBack());
                }
            }
        }

        /**
         * Only synced roasts can be edited. With unsaved edits elsewhere the list scrolls there
         * and asks to save or discard first.
         */
        private void startEditing(Roast roast) {
            if (!roast.isSynced()) {
                return;
            }
            if (productionEditor.isDirty()) {
                mainPanelController.getProductionList().scrollTo(productionEditor.getRoast());
                productionEditor.getUpdateLabel().setText(m_("Discard or save changes to close the batch!"));
            } else {
                productionLabel.getStyleClass().add("production-label--editing");
                productionLabel.getUpdatePanel().setCenter(productionEditor);
                productionEditor.startEditing(roast, appModel, this::updateFinalValues);
                productionEditor.getCancelButton().setOnAction(a -> {
                    cancelEditing();
                    mainPanelController.getProductionList().refresh();
                });
                mainPanelController.getProductionList().refresh();
            }
        }

        private void cancelEditing() {
            productionLabel.getStyleClass().remove("production-label--editing");
            productionEditor.cancel();
        }

        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);

            // Cells are reused, so the click handler and state classes from the previous item are
            // cleared first.
            setOnMouseClicked(null);
            productionLabel.getStyleClass().removeIf(s -> s.startsWith("production-label--"));

            if (item instanceof Roast) {
                Roast roast = (Roast)item;
                setOnMouseClicked(r -> {
                    if (r.getClickCount() == 2) {
                        startEditing(roast);
                    }
                });

                // A roast without start weight failed to load; the error names its file from the
                // start date as year, month, day, hour, minute, second and milliseconds.
                if (roast.getStartWeight() == null) {
                    setGraphic(new ProductionErrorLabel(
                                                           m_("Error loading file {0}",
                                                                 String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", roast.getStartDate()))));
                } else {
                    LotConsistencyCheck check = appModel.getChecks().get(roast.getLot().getId());
                    // Without a consistency check both counts stay -1.
                    int goalCount = -1;
                    int errorCount = -1;

                    if (check != null) {
                        goalCount = check.getCheckCount();
                        errorCount = check.getAlerts().size();
                    }

                    productionLabel.init(roast, goalCount, errorCount, appModel);

                    MenuItem editButton = new MenuItem(m_("Edit batch"));
                    editButton.setGraphic(Svgs.createSvgPath(
                                                                "M5.23077 15.0769L4 20L8.92308 18.7692L17.5385 10.1538L13.8462 6.46154L5.23077 15.0769ZM16.3077 4L15.0769 5.23077L18.7692 8.92308L20 7.69231L16.3077 4Z"));
                    editButton.setOnAction(e -> startEditing(roast));
                    productionLabel.getContextMenu().getItems().add(editButton);

                    MenuItem markAsReferenceMenuItem = new MenuItem(m_("Mark as reference"));
                    markAsReferenceMenuItem.setGraphic(Svgs.createSvgPath(
                                                                             "m8 .39 2.472 5.01L16 6.202l-4 3.899.944 5.505L8 13.008l-4.944 2.599L4 10.102l-4-3.9L5.528 5.4 8 .39Z"));
                    // Marks the roast as reference on the server in the background and stores the
                    // mark date locally; success refreshes the info window and syncs data.
                    markAsReferenceMenuItem.setOnAction(e -> roastingManager.getExecutor().submit(new ProgressTask<Void>(application.getStage()) {
                        @Override
                        protected Void call() throws Exception {
                            Date markDate = new Date();
                            connection.markReference(roast.getProfile(), roast.getLot().getId());
                            roast.setMarkedAsReferenceDate(markDate);
                            try {
                                appModel.persistRoast(roast);
                            } catch (IOException ex) {
                                throw new RuntimeException("Error persisting roast", ex);
                            }
                            return null;
                        }

                        @Override
                        protected void succeeded() {
                            updateRoastInfo(roast);
                            syncData();
                        }

                        @Override
                        protected void failed() {
                            log.error("Error marking reference", getException());
                            showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error"), m_("Error marking reference:") + " " + getException().getMessage());
                        }
                    }));
                    productionLabel.getContextMenu().getItems().add(markAsReferenceMenuItem);

                    MenuItem printButton = new MenuItem("Print roast label");
                    printButton.setGraphic(Svgs.createSvgPath(
                                                                 "M17 8V4H7V8H4V15H7V20H17V15H20V8H17ZM15 6V8H9V6H15ZM15 18H9V13H15V18ZM18 11H17V10H18V11Z"));
                    printButton.setOnAction(e -> printRoastsCustom(roast));
                    productionLabel.getContextMenu().getItems().add(printButton);
                    MenuItem printButtonLegacy = new MenuItem(m_("Print roast label (legacy)"));
                    printButtonLegacy.setGraphic(Svgs.createSvgPath(
                                                                       "M17 8V4H7V8H4V15H7V20H17V15H20V8H17ZM15 6V8H9V6H15ZM15 18H9V13H15V18ZM18 11H17V10H18V11Z"));
                    printButtonLegacy.setOnAction(e -> printRoastLegacy(roast));
                    productionLabel.getContextMenu().getItems().add(printButtonLegacy);

                    MenuItem editOnlineButton = new MenuItem(m_("Open in browser"));
                    editOnlineButton.setGraphic(Svgs.createSvgPath(
                                                                      "M17 17H7V7H11V5H7C5.9 5 5 5.9 5 7V17C5 18.1 5.9 19 7 19H17C18.1 19 19 18.1 19 17V13H17V17ZM13.3 5L15.4 7.1L8.8 13.8L10.2 15.2L16.9 8.5L19 10.7V5H13.3Z"));
                    editOnlineButton.setOnAction(e -> openOnline(roast));
                    productionLabel.getContextMenu().getItems().add(editOnlineButton);

                    MenuItem infoButton = new MenuItem(m_("Show batch info"));
                    infoButton.setGraphic(Svgs.createSvgPath(
                                                                "M12 4C10.4178 4 8.87103 4.46919 7.55544 5.34824C6.23985 6.22729 5.21447 7.47672 4.60897 8.93853C4.00347 10.4003 3.84504 12.0089 4.15372 13.5607C4.4624 15.1126 5.22433 16.538 6.34315 17.6568C7.46197 18.7757 8.88743 19.5376 10.4393 19.8463C11.9911 20.155 13.5997 19.9965 15.0615 19.391C16.5233 18.7855 17.7727 17.7601 18.6518 16.4446C19.5308 15.129 20 13.5822 20 12C20 9.87827 19.1571 7.84344 17.6569 6.34314C16.1566 4.84285 14.1217 4 12 4ZM12.8933 16.1876H11.128V11.1049H12.8933V16.1876ZM12.0107 9.79733C11.8124 9.79733 11.6185 9.73853 11.4536 9.62835C11.2887 9.51818 11.1602 9.36158 11.0843 9.17837C11.0084 8.99516 10.9886 8.79355 11.0273 8.59905C11.066 8.40456 11.1614 8.2259 11.3017 8.08567C11.4419 7.94545 11.6206 7.84995 11.8151 7.81126C12.0096 7.77258 12.2112 7.79243 12.3944 7.86832C12.5776 7.94421 12.7342 8.07273 12.8444 8.23761C12.9545 8.4025 13.0133 8.59636 13.0133 8.79467C13.0133 9.06059 12.9077 9.31562 12.7197 9.50366C12.5316 9.69169 12.2766 9.79733 12.0107 9.79733Z"));
                    infoButton.setOnAction(e -> showRoastInfo(roast));
                    productionLabel.getContextMenu().getItems().add(infoButton);

                    // The editor is shown in the row whose lot id matches the roast being edited.
                    if (roast.getLot() != null && roast.getLot().getId() != null &&
                        productionEditor.getRoast() != null && roast.getLot().getId().equals(productionEditor.getRoast().getLot().getId())) {
                        productionLabel.getStyleClass().add("production-label--editing");
                        productionLabel.getUpdatePanel().setCenter(productionEditor);
                    } else {
                        productionLabel.getUpdatePanel().setCenter(null);
                    }

                    setGraphic(productionLabel);
                }
            } else if (item instanceof Scheduled) {
                Scheduled scheduled = (Scheduled)item;
                Profile profile = appModel.getProfiles().get(scheduled.getProfileId());
                productionLabel.init(scheduled, profile, appModel);
                productionLabel.getUpdatePanel().setCenter(null);

                // The row shows as selected when its id is the state's current schedule.
                productionLabel.selectedProperty().bind(Bindings.createBooleanBinding(
                                                                                         () -> state.getScheduled() == scheduled.getId(),
                                                                                         state.scheduledProperty()));

                setGraphic(productionLabel);
            } else {
                productionLabel.resetLabels();
                setGraphic(null);
            }

            setText(null);
        }
    }
}
