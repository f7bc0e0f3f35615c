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
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Queue;
import java.util.Set;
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

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, Observer {
    // ###############################################
    // CONSTANTS
    // ###############################################

    public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

    private static final String PREF_X = "x";

    private static final String PREF_Y = "y";

    private static final String PREF_WIDTH = "width";

    private static final String PREF_HEIGHT = "height";

    private static final String PREF_STATE = "extendedState";

    public static final String PREF_SELECTED_LOTS = "RoastingStartPanel.selectedLots";

    public static final String PREF_NOTIFICATION_INDEX = "notificationIndex";

    public static final String PREF_SMART_PREDICTION = "smartPredictionsEnabled";

    public static final String REFERENCE_CURVE_NAME = "Perfect " + Messages.m_("beanTemperature");

    private static final int CHART_STORKE_WIDTH = 2;

    // ###############################################
    // DEPENDENCIES
    // ###############################################

    private final Log log = LogFactory.getLog(JavaFxController.class);

    private final PrettyTime prettyTime = new PrettyTime();

    /**
     * A single worker thread, so control tasks run one at a time in submission order.
     */
    private final Executor controlExecutor = Executors.newSingleThreadExecutor();

    /**
     * Copy-on-write sets let threads iterate over a snapshot while others add or remove entries,
     * and they hold no duplicates.
     */
    private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();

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

    // most recent state of roasting when the roasting is active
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

    private Node chartPanel;

    private CurveChart roastingChart;

    private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();

    // shutdown hook
    private Runnable shutdownHook;

    private CurvesFrame curvesFrame;

    // queue of start actions to be finished
    private final Queue<Runnable> startingActions = new LinkedList<>();

    private FinishPanel finishPanel;

    private Timeline stopRoastingTimer;

    private Long[] selectedLotIds;

    private Stage preferencesWindow;
    private Stage printWindow;

    private ButtonBarWindow roastInfoWindow;

    private BorderPane mainPanel;
    private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();
    private PopOver ticketPopOver;
    private PopOverHandler<CommentPopup> commentPopOver;
    private PopOver profilePopOver;
    private FlickPredictionPanel flickPredictionPanel;

    // components
    private PreferencesWindowController preferencesController;
    private PrintWindowController printWindowController;

    private BooleanProperty curvePredictionEnabledProperty;
    private BooleanProperty firstCrackPredictionEnabledProperty;
    private BooleanProperty flickPredictionEnabledProperty;

    private List<String> setupWarnings;

    // ###############################################
    // BUILDER/INITIALIZATION
    // ###############################################

    public JavaFxController(RoastingIntelligenceApp application, SwingController swingController, PreferencesStore preferences,
                            AppModel appModel, RoastingManager roastingManager, CsarConnection connection) {
        this.application = application;
        this.swingController = swingController;
        this.preferences = preferences;
        this.appModel = appModel;
        this.roastingManager = roastingManager;
        this.connection = connection;

        // set up sync
        syncService = new SyncService(connection, appModel);
    }

    private FXMLLoader loadPage(String pageUrl) {
        try {
            URL fxmlResource = getClass().getResource(pageUrl);
            // Page texts come from the message bundle and the Unit enum names, wrapped in the
            // fail-safe bundle.
            FXMLLoader fxmlLoader = new FXMLLoader(fxmlResource, new JavaFxUtil.FailSafeResourceBundle(new MultiResourceBundle(Messages.getBundle(), Messages.forEnum(Unit.class))));
            fxmlLoader.load();
            return fxmlLoader;
        } catch (IOException ex) {
            // IOException is rethrown unchecked, so callers do not have to handle it.
            throw new RuntimeException("Error loading page", ex);
        }
    }

    private String getBoundsPropertyName(String key, String property) {
        // For example, scene "main" and PREF_WIDTH give the key "main.bounds.width".
        return key + ".bounds." + property;
    }

    private void storeScenePreferences(Stage stage, String sceneName) {
        Preferences prefs = preferences.getPreferences();

        // remember scene bounds
        prefs.putInt(getBoundsPropertyName(sceneName, PREF_X), (int) stage.getX());
        prefs.putInt(getBoundsPropertyName(sceneName, PREF_Y), (int) stage.getY());
        prefs.putInt(getBoundsPropertyName(sceneName, PREF_WIDTH), (int) stage.getWidth());
        prefs.putInt(getBoundsPropertyName(sceneName, PREF_HEIGHT), (int) stage.getHeight());
        // Restore treats only the stored value 6 as maximized, so both methods must use the same
        // value; every other state is saved as 0.
        prefs.putInt(getBoundsPropertyName(sceneName, PREF_STATE), stage.isMaximized() ? 6 : 0);
    }

    private void restoreScenePreferences(Stage stage, String sceneName) {
        // restore view bounds
        Preferences prefs = preferences.getPreferences();
        // All four bounds default to -1 when never stored, which is how a first start is told
        // apart from stored bounds that cannot be used.
        int x = prefs.getInt(getBoundsPropertyName(sceneName, PREF_X), -1),
                y = prefs.getInt(getBoundsPropertyName(sceneName, PREF_Y), -1),
                width = prefs.getInt(getBoundsPropertyName(sceneName, PREF_WIDTH), -1),
                height = prefs.getInt(getBoundsPropertyName(sceneName, PREF_HEIGHT), -1);
        // An unset state key defaults to 0, so a window whose state was never stored restores as
        // not maximized.
        boolean maximized = prefs.getInt(getBoundsPropertyName(sceneName, PREF_STATE), 0) == 6;

        // Only non-negative coordinates and a positive size are restored. A window stored left of
        // or above the primary screen has negative x or y and falls through to the default
        // position.
        if (x >= 0 && y >= 0 && width > 0 && height > 0) {
            // don't show the window on a monitor that is now unavailable
            for (Screen screen : Screen.getScreens()) {
                // Both the top-left and the bottom-right corner must lie on the same screen. A
                // window spanning two monitors, or one on a monitor that is gone, is not restored,
                // e.g. x=1800 and width=400 on a 1920-wide screen fails.
                if (screen.getBounds().contains(x, y) && screen.getBounds().contains(x + width, y + height)) {
                    if (maximized) {
                        // Maximize is set before the bounds, so the stored size stays the bounds
                        // the window returns to when it is restored.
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

    private void restoreScenePreferencesWithWorkaround(final Stage stage, final String sceneName) {
        // on Windows the bounds are restored later on the FX thread
        if (SystemUtils.IS_OS_WINDOWS) {
            // On Windows the restore is queued to run later on the FX thread instead of running
            // now.
            Platform.runLater(() -> restoreScenePreferences(stage, sceneName));
        } else {
            restoreScenePreferences(stage, sceneName);
        }
    }

    /**
     * Needs a non-null roastingModel. Candidate times are always offsets from the comment's own
     * time, never from the previous candidate; e.g. time 65000 with an offset of -1 tries 64000.
     */
    private void addAutoComment(RoastingComment comment) {
        // place the comment at the first free time around the comment's time (1 second steps)
        MinusPlusIterator minusPlusIterator = new MinusPlusIterator(10);
        long commentStartTime = comment.getTime();
        while (minusPlusIterator.hasNext()) {
            // A time is free only when there is no comment at exactly that millisecond value.
            if (roastingModel.getComment(commentStartTime) == null) {
                roastingModel.addComment(new RoastingComment(commentStartTime, comment.getEvent(), comment.getText()));
                // The event is recorded as auto-marked only when a comment was placed. If every
                // candidate time is taken, nothing is added and the event stays unmarked.
                state.getAutoMarkedEvents().add(comment.getEvent());
                break;
            }
            commentStartTime = comment.getTime() + minusPlusIterator.next() * 1000L;
        }
    }

    private void startTimeline() {
        // Stops any running timeline first, so two timelines never tick at the same time.
        stopTimeline();
        timeline = new Timeline(new KeyFrame(Duration.seconds(1), event -> _lambda$startTimeline$12(event)));
        // Runs until stopTimeline is called. stopTimeline keeps the field, so calling it twice
        // just stops the same timeline again.
        timeline.setCycleCount(Timeline.INDEFINITE);
        timeline.play();
    }

    public void stopTimeline() {
        if (timeline != null) {
            timeline.stop();
        }
    }

    private EventHandler<ActionEvent> createStopHandler() {
        // The confirmation preference is read when the handler is built. Changing it later has no
        // effect until a new handler is created.
        if (appModel.getPreferences().isStopRoastingConfirmationEnabled()) {
            return new ConfirmStopHandler(event -> _lambda$createStopHandler$13(event));
        }
        return event -> _lambda$createStopHandler$14(event);
    }

    private MenuItem addMenuItem(Menu menu, String text, String shortcut, EventHandler<ActionEvent> handler) {
        MenuItem menuItem = new MenuItem(text);
        // A null shortcut leaves the item without an accelerator.
        if (shortcut != null) {
            menuItem.setAccelerator(KeyCombination.keyCombination(shortcut));
        }
        menuItem.setOnAction(handler);
        menu.getItems().add(menuItem);
        return menuItem;
    }

    private void showPreferences() {
        // The assert is only checked when assertions are enabled, but all window calls below still
        // need the FX thread.
        assert Platform.isFxApplicationThread();

        // The shift state is read once here. It is cleared on the missing-file path and after
        // showing, so it does not carry over to the next opening.
        boolean showDemo = shiftDown.get();

        File demoFile = new File(FileUtils.getUserDirectory(), "demo-roast.json");
        // The demo file is only required when shift was held; demo mode from the app model alone
        // skips this check.
        if (showDemo && !demoFile.exists()) {
            shiftDown.set(false);
            JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), "File not found", String.format("Demo file to  simulate roast curve not found!\nPut a roast file named \"%s\" in your home directory (%s).",
                    "demo-roast.json", FileUtils.getUserDirectoryPath()));
            return;
        }

        com.pelviria.roastingintelligence.Preferences jsonPreferences = appModel.getPreferences();

        // Reset comes first, so every field below is filled from the current preferences and not
        // from the last opening.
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
        preferencesController.applyPreferences(appModel.getSelectedMachine(), jsonPreferences);
        preferencesController.setPrintLabelFontSize(jsonPreferences.getPrintFontSize());
        preferencesController.setPrintLabelQrCodePosition(jsonPreferences.getPrintQrCodePosition());
        preferencesController.setPrintLabelStyle(jsonPreferences.getPrintLabelStyle());
        preferencesController.setPrintLabelMapping(jsonPreferences.getPrintLabelMapping());
        // The three handlers are replaced on every opening, so each one refers to the current
        // call.
        preferencesController.setResetHintsHandler(e -> _lambda$showPreferences$15(e));
        preferencesController.setSaveHandler(e -> _lambda$showPreferences$16(e));
        preferencesController.setCancelHandler(e -> _lambda$showPreferences$17(e));

        // Machine settings can only be edited during setup; in every other phase parts of the
        // panel are disabled.
        boolean machineEditable = JavaFxApplicationState.Phase.SETUP.equals(state.getPhase());
        preferencesController.setDisablePartially(!machineEditable);
        preferencesController.resetChangeLabels();

        double minWidth = 870;
        // Keeps the window 20 px shorter than its screen, e.g. 1060 on a 1080-pixel-high screen.
        double maxHeight = JavaFxUtil.getScreenBounds(preferencesWindow).getHeight() - 20;
        preferencesWindow.setMinWidth(minWidth);
        preferencesWindow.setMaxHeight(maxHeight);
        if (SystemUtils.IS_OS_WINDOWS) {
            // On Windows the size is applied later on the FX thread. A negative Y is moved to 0 so
            // the title bar stays on screen.
            Platform.runLater(() -> {
                preferencesWindow.setWidth(minWidth);
                preferencesWindow.setHeight(maxHeight);
                if (preferencesWindow.getY() < 0) {
                    preferencesWindow.setY(0);
                }
            });
        }

        // Shown only after all values, handlers and size limits have been set.
        preferencesWindow.show();

        // release shift modifier
        shiftDown.set(false);
    }

    private void showPreferences(ActionEvent e) {
        showPreferences();
    }

    private void showChartPreferences() {
        preferencesController.selectTab(1);
        showPreferences();
    }

    private void showMachinePreferences() {
        preferencesController.selectTab(2);
        showPreferences();
    }

    private void showMachinePreferences(ActionEvent e) {
        preferencesController.selectTab(2);
        showPreferences(e);
    }

    /**
     * Returns false whenever the channel has no source factory. It compares the stored preferences
     * with the panel, so it must run before the panel values are saved.
     */
    private boolean isRestartRequired(Channel channel, Channel previousChannel) {
        if (channel.getSourceFactory() != null) {
            MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());

            // test if any setting is modified that requires a restart
            if (appModel.getPreferences().isTimeLapseEnabled() !=  preferencesController.getTimeLapseEnabled()) {
                return true;
            }

            // A channel with no previous channel always needs a restart.
            if (previousChannel == null) {
                return true;
            }

            // Factories are compared by reference, not with equals.
            if (channel.getSourceFactory() != previousChannel.getSourceFactory()) {
                return true;
            }

            // Any difference between the panel's device parameters and the factory's current
            // parameters, checked with equals, requires a restart.
            if (!preferencesController.getDeviceParameters(channel.getSourceFactory()).equals(sourceFactory.getParameters())) {
                return true;
            }
        }
        return false;
    }


}
