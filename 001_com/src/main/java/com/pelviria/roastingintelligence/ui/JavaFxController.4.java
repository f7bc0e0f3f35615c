package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.CommentPopup;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.ProductionEditor;
import com.pelviria.roastingintelligence.ui.components.TicketPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.LinkedList;
import java.util.List;
import java.util.Observer;
import java.util.Queue;
import java.util.Set;
import java.util.TimeZone;
import java.util.stream.Collectors;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.value.ChangeListener;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.image.ImageView;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.BorderPane;

import javax.swing.SwingUtilities;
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
import org.pelviria.roastingintelligence.VersionChecker;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.ui.CurvesFrame;
import org.pelviria.roastingintelligence.util.Messages;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener,
		RoastingListener, RoastingAnalyzerListener, SettingsListener, Observer {

	public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

	private final Log log = LogFactory.getLog(JavaFxController.class);

	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final SwingController swingController;
	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final SyncService syncService;

	private MeasurementHub measurementHub;
	private volatile RoastingModel roastingModel;
	private volatile RoastingModel previousRoastingModel;


	private MainPanelController mainPanelController;
	private final ProductionEditor productionEditor = new ProductionEditor();
	private CurvesFrame curvesFrame;
	private final Queue<Runnable> startingActions = new LinkedList<>();

	private Long[] selectedLotIds;
	private BorderPane mainPanel;
	private PopOver ticketPopOver;
	private PopOverHandler<CommentPopup> commentPopOver;
	private PopOver profilePopOver;
	private BooleanProperty curvePredictionEnabledProperty;
	private BooleanProperty firstCrackPredictionEnabledProperty;
	private BooleanProperty flickPredictionEnabledProperty;
	private List<String> setupWarnings;

	/**
	 * Sets the touch flag on the first touch event of any kind, then removes itself so the filter
	 * does not run for every later touch on the scene.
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
	 * Wires the main window after login. The measurement hub must exist before the listeners at
	 * line 126 and the control sliders use it. initComponents must run before any
	 * mainPanelController access. switchToStartPanel runs before the hub starts and settings are
	 * fired, so the registered listeners get the first settings event. If the measurement sources
	 * cannot be loaded, the whole login step fails with an unchecked exception.
	 */
	public void proceedLogin() {
		this.application.getStage().hide();
		this.application.getStage().setResizable(true);
		this.application.getStage().setMinWidth(700.0);
		this.application.getStage().setMinHeight(500.0);
		this.application.getStage().heightProperty().addListener((observable, oldValue, newValue) ->
			_lambda$proceedLogin$57(observable, oldValue, newValue));

		try {
			Set<MeasurementSourceFactory> sourceFactories = RoastingIntelligenceApp
				.retrieveService(MeasurementSourceFactory.class);
			this.measurementHub = new MeasurementHub(this.roastingManager, this.appModel, sourceFactories, this);
		} catch (IOException ex) {
			throw new RuntimeException("Error setting up measurement sources", ex);
		}
		this.appModel.addSettingsListener(this);
		this.appModel.addSettingsListener(this.measurementHub);
		this.appModel.addCsarDataListener(this);
		this.roastingManager.addRoastingListener(this);
		this.appModel.addObserver(this);

		initComponents();
		this.mainPanelController.getProductionList().setCellFactory(list -> _lambda$proceedLogin$58(list));
		this.mainPanelController.getBulkActionPanel().disableProperty()
			.bind(this.productionEditor.visibleProperty());
		this.mainPanelController.getBulkSelectButton().setOnAction(event -> _lambda$proceedLogin$59(event));

		this.mainPanelController.getTasksPanel().getListView().setOnEditCommit(event -> _lambda$proceedLogin$60(event));

		ContextMenu printMenu = createBulkPrintContextMenu();
		this.mainPanelController.getBulkPrintButton().setOnAction(event -> _lambda$proceedLogin$61(printMenu, event));
		this.mainPanelController.workerProperty().addListener((observable, oldValue, newValue) ->
			_lambda$proceedLogin$62(observable, oldValue, newValue));
		// Selection changes are ignored while a roast is running or the list is disabled, so the
		// active schedule cannot be swapped mid-roast.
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

		// Only one air channel drives the air slider. When drum pressure and airflow are both
		// active, drum pressure is used.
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
				// The slider is bound to the first source that can write, has a unit for the
				// channel, and whose factory class matches the factory configured for the channel.
				// If none matches, the slider gets no source and is never added as a settings
				// listener.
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
		// Replay is available only when replay is enabled, the gas slider is configured, the
		// selected profile has a reference with a gasControl curve, and at least one control
		// channel is active. The inner binding depends only on the profile selection. Changes to
		// references or channel activity are picked up only on the next selection change.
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

		// Example: version " 4.2 " in demo mode with instance "B" gives "4.2 - Demo - B". A
		// missing version property gives "0.0".
		String titleSuffix = System.getProperty("org.pelviria.roastingintelligence.version");
		titleSuffix = titleSuffix == null ? "0.0" : titleSuffix.trim();
		titleSuffix = titleSuffix + (this.appModel.isDemoMode() ? " - Demo" : "");
		String instance = System.getProperty("org.pelviria.roastingintelligence.instance");
		if (instance != null) {
			titleSuffix = titleSuffix + " - " + instance;
		}
		// The stage is hidden during the scene switch and shown again before preferences are
		// restored. It is shown once more at the end of this method.
		this.application.getStage().hide();
		Scene scene = this.application.switchScene(titleSuffix, this.mainPanel);
		this.application.getStage().show();
		restoreScenePreferencesWithWorkaround(this.application.getStage(), "RoastingIntelligenceFrame");
		scene.addEventFilter(TouchEvent.ANY, new TouchScreenDetector(scene));
		scene.setOnKeyPressed(event -> _lambda$proceedLogin$67(event));
		scene.setOnKeyReleased(event -> _lambda$proceedLogin$68(event));
		setupKeyboardShortcuts(scene);
		// A missing preference becomes an empty array, so resetLots never receives null.
		this.selectedLotIds = this.preferences.getArray("RoastingStartPanel.selectedLots", Long[].class);
		if (this.selectedLotIds == null) {
			this.selectedLotIds = new Long[0];
		}

		this.mainPanelController.getProfileSearch().selectedItemProperty()
			.addListener((ChangeListener<? super Profile>) (observable, oldValue,
															newValue) -> _lambda$proceedLogin$69(observable, oldValue, newValue));

		TicketPanel ticketPanel = new TicketPanel();
		ticketPanel.getSubmitButton().setOnAction(event -> _lambda$proceedLogin$70(ticketPanel, event));

		this.ticketPopOver = new PopOver(ticketPanel);
		this.ticketPopOver.getRoot().getStylesheets().add(STYLE_SHEET);
		this.ticketPopOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_LEFT);
		this.ticketPopOver.setAutoHide(true);
		this.ticketPopOver.setTitle("");
		this.mainPanelController.getCommentsSideMenuButton().visibleProperty()
			.bind(this.state.roastInProgressProperty());

		this.mainPanelController.getSupportButton().setOnAction(event -> _lambda$proceedLogin$71(event));

		this.mainPanelController.getBetweenBatchRestartButton().setOnAction(this::resetBetweenBatchLog);

		this.profilePopOver = new PopOver();
		this.profilePopOver.getRoot().getStylesheets().add(STYLE_SHEET);
		this.profilePopOver.setArrowLocation(PopOver.ArrowLocation.BOTTOM_LEFT);
		this.profilePopOver.setAutoHide(true);
		this.profilePopOver.setTitle("");

		this.mainPanelController.getSmartPredictionsSwitchToggle().onProperty().addListener((observable, oldValue, newValue) ->
			_lambda$proceedLogin$72(observable, oldValue, newValue));
		// Prediction toggling is locked once the roast has stopped.
		this.mainPanelController.getSmartPredictionsSwitchToggle().disableProperty()
			.bind(this.state.phaseProperty().isEqualTo(JavaFxApplicationState.Phase.STOPPED));

		switchToStartPanel();
		this.measurementHub.start();
		this.appModel.fireSettingsChanged();
		this.syncService.addMessageListener(this);

		this.appModel.activate();
		dataReceived(this.appModel.getWorkers(), this.appModel.getProfiles().values(), this.appModel.getLots().values());
		// Sync runs only when credentials are set. Any failure is rethrown unchecked and skips the
		// rest of this method, including the version check, the timeline and the remaining
		// listeners.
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

		this.state.roastInProgressProperty().addListener((observable, oldValue, newValue) ->
			_lambda$proceedLogin$73(observable, oldValue, newValue));

		// setupWarnings must be non-null here because it is dereferenced without a check. Several
		// warnings are separated by a blank line in one panel.
		if (!this.setupWarnings.isEmpty()) {
			Button closeButton = new Button();
			closeButton.setAlignment(Pos.TOP_LEFT);
			closeButton.setGraphic(new ImageView(JavaFxUtil.ICON_CLOSE_GREY));
			closeButton.getStyleClass().add("button--transparent");
			MessageBox warningPanel = this.mainPanelController.showMessagePanel(this.setupWarnings.stream().collect(Collectors.joining("\n\n")).toString(),
					"info-message--warning", closeButton);
			closeButton.setOnAction(event -> _lambda$proceedLogin$74(warningPanel, event));
		}

		// The release panel is always shown, but it gets a close button only before the threshold
		// time. After that point, null is passed instead of a button.
		Date now = new Date();
		GregorianCalendar thersholdDate = new GregorianCalendar(2024, 5, 30);
		thersholdDate.setTimeZone(TimeZone.getTimeZone("UTC"));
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
			closeButton.setOnAction(event -> _lambda$proceedLogin$75(ri5ReleasePanel, event));
		}

		this.state.replayingProperty().addListener((observable, oldValue, newValue) ->
			_lambda$proceedLogin$77(observable, oldValue, newValue));
		this.application.getStage().show();
		this.application.getStage().setOnShown(event -> _lambda$proceedLogin$78(event));
	}

	/**
	 * Must run on the FX thread. The measurement window is a Swing frame, so disposing it is
	 * deferred to the Swing thread and runs after this method returns. If the window was open,
	 * reopening it is queued in startingActions for the next start.
	 */
	private void switchToStartPanel() {
		assert Platform.isFxApplicationThread();
		// The model is detached from the hub while roastingModel still holds it, and before that
		// field is cleared below.
		this.measurementHub.removeModel(this.roastingModel);
		SwingUtilities.invokeLater(() -> {
			if (this.curvesFrame != null) {
				if (this.curvesFrame.isVisible()) {
					this.startingActions.add(() -> {
						SwingUtilities.invokeLater(this::showMeasurementWindow);
					});
				}
				this.curvesFrame.dispose();
				this.curvesFrame = null;
			}
		});
		// When the sliding panel is out but showing something else, it is toggled to the
		// production panel.
		if (this.mainPanelController.isSlidingPanelOut()
			&& !this.mainPanelController.getProductionPanel().isVisible()) {
			this.mainPanelController.toggleSlidingPanel(this.mainPanelController.getProductionPanel());
		}
		if (this.commentPopOver != null) {
			this.commentPopOver.hide();
			this.commentPopOver = null;
		}
		// The finished model is kept as previousRoastingModel, and the Swing side loses its
		// reference to it.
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
		// The prediction flags are unbound so the start panel does not keep following a finished
		// roast. They stay null until they are first set up, hence the checks.
		if (this.curvePredictionEnabledProperty != null) {
			this.curvePredictionEnabledProperty.unbind();
		}
		if (this.firstCrackPredictionEnabledProperty != null) {
			this.firstCrackPredictionEnabledProperty.unbind();
		}
		if (this.flickPredictionEnabledProperty != null) {
			this.flickPredictionEnabledProperty.unbind();
		}
		// With replay available, the primary button replays and the secondary button starts
		// normally. Otherwise the primary button only starts.
		JavaFxUtil.bindButtonToBoolean(this.mainPanelController.getPrimaryButton(), this.state.replayAvailableProperty(), JavaFxUtil.ICON_REPLAY,
				Messages.m_("Replay"), (event) -> _lambda$switchToStartPanel$81(event),
				JavaFxUtil.ICON_START_WHITE, Messages.m_("Start"), (event) -> _lambda$switchToStartPanel$82(event));
		JavaFxUtil.bindButtonToBoolean(this.mainPanelController.getSecondaryButton(), this.state.replayAvailableProperty(), JavaFxUtil.ICON_START,
				Messages.m_("Start"), (event) -> _lambda$switchToStartPanel$83(event));
		this.mainPanelController.getPrimaryButton().setOnMouseClicked((e) -> _lambda$switchToStartPanel$84(e));
		this.mainPanelController.getSyncButton().setOnAction(e -> _lambda$switchToStartPanel$85(e));

		this.mainPanelController.getSourceStatusPanel().setVisible(true);
		this.mainPanelController.getSourceStatusPanel().setManaged(true);
		this.mainPanelController.getTimerPanel().setVisible(false);
		this.mainPanelController.getSecondaryTimerLabel().setVisible(false);
		this.mainPanelController.getPercentageLabel().setVisible(false);
		this.mainPanelController.getCommentConfigurationButton().setOnAction((event) -> _lambda$switchToStartPanel$86(event));
		this.mainPanelController.getUpcomingCommentsPanel().getChildren().clear();
		// A negative horizontal translation means the sliding panel is moved out, and it is
		// toggled back to the production panel.
		if (this.mainPanelController.getSlidingPanel().getTranslateX() < 0.0) {
			this.mainPanelController.toggleSlidingPanel(this.mainPanelController.getProductionPanel());
		}
		// The between-batch chart handler is replaced only when a between-batch model exists.
		// Otherwise the earlier handler stays in place.
		if(this.appModel.getBetweenBatchModel() != null) {
			PopOverHandler<CommentPopup> betweenBatchEventHandler =
					new PopOverHandler<CommentPopup>(
							new CommentPopup(appModel, this.appModel.getBetweenBatchModel()),
							this::showBetweenBatchCommentPopup
					);
			mainPanelController.setBetweenBatchChartHandler(betweenBatchEventHandler);
		}
		resetProfiles();
		this.mainPanelController.resetLots(this.appModel, this.selectedLotIds);
		// The machine error panel appears when no machine is selected, or the machine has a null
		// or empty channel array.
		if (this.appModel.getSelectedMachine() == null || this.appModel.getSelectedMachine().getChannels() == null
				|| this.appModel.getSelectedMachine().getChannels().length == 0) {
			this.mainPanelController.showMachineErrorPanel(event -> {
				showMachinePreferences(event);
			});
		}
	}

	/**
	 * Requires an active roastingModel, which switchToStartPanel sets to null, so this must only
	 * be called during a roast. Flick prediction needs first-crack and flick prediction both
	 * enabled, plus beanTemperature and gas curves in the current roast.
	 */
	private boolean isFlickPredictionPossible() {
		return (this.appModel.getPreferences().isFirstCrackPredictionEnabled()
				&& this.appModel.getPreferences().isFlickPredictionEnabled()
				&& this.roastingModel.getCurves().containsKey("beanTemperature")
				&& this.roastingModel.getCurves().containsKey("gas"));
	}

}
