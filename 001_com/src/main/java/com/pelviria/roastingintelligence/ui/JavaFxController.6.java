package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.task.control.WriteCommand;
import com.pelviria.roastingintelligence.ui.layout.LoginWindowController;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.util.model.Unit;
import java.math.BigDecimal;
import java.net.URI;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Optional;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.text.Font;
import javafx.stage.Screen;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.BetweenBatchModel;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SwingController;
import org.pelviria.roastingintelligence.listener.BeepListener;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.impl.GiesenPlcSource;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.BoolMap;
import org.pelviria.roastingintelligence.util.DateUtil;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * JavaFX-side application controller: drives login, start, replay, suspend and abort of a roast,
 * and reacts to measurement, data, roasting and settings events.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener,
        RoastingListener, RoastingAnalyzerListener, SettingsListener, Observer {
	private final Log log = LogFactory.getLog(JavaFxController.class);

	// Single thread on which replay control writes are executed
	private final Executor controlExecutor = Executors.newSingleThreadExecutor();

	private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();

	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final SwingController swingController;
	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final CsarConnection connection;

	private MeasurementHub measurementHub;
	private volatile RoastingModel roastingModel;

	private MainPanelController mainPanelController;

	/** Actions deferred until a roasting has started; they are run once at the end of {@link #startRoasting()}. */
	private final Queue<Runnable> startingActions = new LinkedList<>();

	private Long[] selectedLotIds;

	private List<String> setupWarnings;

	/**
	 * Returns null when no reader-writer source exists or the curve has no values yet.
	 */
	private MeasurementReaderWriter findWritableSource(String measurementName) {
		for (MeasurementSource source : measurementHub.getMeasurementSources()) {
			if (!(source instanceof MeasurementReaderWriter)) continue;
			// The curve check does not depend on the source. The result is the first reader-writer
			// in hub order if the named curve already holds values, and null otherwise.
			CurveModel curve = roastingModel.getCurves().get(measurementName);
			if (curve != null && !curve.getValues().isEmpty()) {
				return (MeasurementReaderWriter) source;
			}
		}
		return null;
	}

	/**
	 * Schedules one write that puts the control back to the replay roast's starting value after
	 * the given delay.
	 */
	private void initWritableSource(String replayMeasurement, String controlMeasurement,
			MeasurementReaderWriter writableSource, long delayInSeconds) {
		// A negative delay means no reset. replayRoasting passes 0, and suspendRoasting passes the
		// reset-gas threshold preference.
		if (delayInSeconds < 0) return;

		Roast replayRoast = appModel.getReferences().get(appModel.getSelectedProfileId());
		if (replayRoast == null) return;

		Curve curve = replayRoast.getCurves().get(replayMeasurement);
		// Only the replay curve's value at time 0 is written back as the reset value.
		if (curve != null && curve.containsKey(0L)) {
			log.info(String.format("Scheduling %s reset to %s after %s seconds", controlMeasurement, curve.get(0L),
					delayInSeconds));
			// Tracked so that suspendRoasting can cancel pending writes.
			controlFutures.add(roastingManager.getExecutor().schedule(
					new WriteCommand(writableSource, controlMeasurement, curve.get(0L)), delayInSeconds, TimeUnit.SECONDS));
		}
	}

	/**
	 * Logs the PLC version and raises an error message when it is older than the non-legacy
	 * version.
	 */
	private void checkGiesenVersion(GiesenPlcSource giesenSource) {
		int plcVersionNr = 0;
		Version version = null;
		try {
			plcVersionNr = giesenSource.getVersion();
			// The PLC reports the version as one integer with two minor digits, so 312 becomes
			// "3.12".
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
			// Reached only when reading or parsing the version threw; plcVersionNr stays 0 if
			// getVersion itself failed.
			log.info(String.format("Connected to Giesen PLC %s", plcVersionNr));
		}
	}

	@Override public void statusChanged(MeasurementSource source) {
		Platform.runLater(() -> {
			BoolMap<MeasurementSource> ready = new BoolMap<>();
			for (MeasurementSource measurementSource : measurementHub.getMeasurementSources()) {
				// Runs on every status change for each ready PLC source, so the
				// unsupported-version message can repeat.
				if (measurementSource.isReady() && measurementSource instanceof GiesenPlcSource) {
					checkGiesenVersion((GiesenPlcSource) measurementSource);
				}
				ready.put(measurementSource, measurementSource.isReady());
			}
			// Connected when any source is ready. The count suffix appears only with several
			// sources, e.g. "Sources connected (2/3)".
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

	@Override public void start(List<String> setupWarnings) throws Throwable {
		this.setupWarnings = setupWarnings;
		log.info("Default font: " + Font.getDefault());
		int screenIndex = 0;
		for (Screen screen : Screen.getScreens()) {
			log.info(String.format("Screen %d: %s", screenIndex++, screen));
		}

		// An absolute path replaces any path on the app URI and keeps scheme and host.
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

		application.getStage().setOnCloseRequest(this::handleCloseRequest);
		application.switchScene(Messages.m_("Login"), root);

		application.getStage().show();
		restoreScenePreferencesWithWorkaround(application.getStage(), "LoginWindow");
		// Auto-login only when credentials are stored.
		if (appModel.areCredentialsSet()) {
			loginController.handleAutoLogin();
		}
	}

	@Override public boolean startRoasting() {
		assert Platform.isFxApplicationThread();
		// A non-null model means a roast is in progress; one start per roast.
		if (roastingModel != null) {
			throw new IllegalStateException("Roasting model already set");
		}

		NanoTime.sync();
		// Runs before the checks below, so live curves are cleared even when the start is refused.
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
		BoolMap<Channel> channelsActive = new BoolMap<>();
		for (Channel channel : appModel.getActiveChannels()) {
			channelsActive.put(channel,
					channel.isVisible(Channel.Visibility.CHART) && channel.isVisible(Channel.Visibility.STATUS));
		}
		// A channel counts only when visible in both chart and status.
		if (channelsActive.getTrueCount() == 0) {
			publishMessage(
					MessageListener.MessageType.CRITICAL,
					Messages.m_("Configure at least one channel to start roasting!\nOpen \"Preferences -> Machine\" and select a probe type, a curve name and enable visibility."));
			return false;
		}

		// Remember settings for next time
		int lotIndex = 0;
		this.selectedLotIds = new Long[lotComponents.size()];
		for (Lot lot : lotComponents.keySet()) {
			selectedLotIds[lotIndex++] = lot.getId();
		}
		preferences.setArray("RoastingStartPanel.selectedLots", selectedLotIds);
		preferences.setId("selectedProfileId", appModel.getSelectedProfileId());

		Number startWeight = mainPanelController.getStartWeight().doubleValue();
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
		roastingModel.getRoast().getLot().getSources().addAll(roastingModel.createTransactions());
		state.setPhase(appModel.getPreferences().isAutoDetectionEnabled()
				? JavaFxApplicationState.Phase.DETECTING : JavaFxApplicationState.Phase.ROASTING);

		// Seed channels without an initial value with the current value of their source
		Map<MeasurementSource, Map<String, Double>> valuesBySource = new HashMap<>();
		for (Channel channel : roastingModel.getChannels()) {
			// Channels that already have a value at time 0 keep it.
			if (roastingModel.getCurveModel(channel).getValue(0L) != null) continue;

			for (MeasurementSource source : measurementHub.getMeasurementSources()) {
				// Each source's getValues() is called at most once per start.
				Map<String, Double> values = valuesBySource.get(source);
				if (values == null) {
					values = source.getValues();
					valuesBySource.put(source, values);
				}
				if (!values.containsKey(channel.getName())) continue;
				// The value must come from a source built by the channel's own factory class; a
				// same-named value from another source type is ignored.
				if (!source.getFactory().getClass().equals(channel.getSourceFactory())) continue;
				double initialValue = MathUtil.roundHalfToEven(values.get(channel.getName()), 1);
				// Rounded half-to-even to one decimal (21.25 gives 21.2). Only values strictly
				// between -500 and 3000 seed the curve; others leave the channel without an
				// initial value.
				if (initialValue > -500.0 && initialValue < 3000.0) {
					roastingModel.put(channel, roastingModel.getInitialDate(), initialValue);
				}
			}
		}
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
		if (appModel.getPreferences().isSoundAlarmOnEventsEnabled() && appModel.getCurrentReference() != null
				&& roastingModel.getCurves().containsKey("beanTemperature")) {
			BeepListener beepListener = new BeepListener(
					roastingManager.getExecutor(), roastingModel, appModel.getCurrentReference());
			roastingModel.getCurves().get("beanTemperature").addListener(beepListener);
		}
		// Drained only after a successful start, once the UI and observers are in place. Each
		// action runs once; a refused start leaves them queued.
		while (!startingActions.isEmpty()) {
			startingActions.poll().run();
		}
		return true;
	}

	private Map<String, String> getReplayMeasurements(Collection<Channel> channels, Roast replayRoast) {
		List<Channel> controlChannels = new ArrayList<>();
		for (Channel channel : channels) {
			// matches() needs the whole name: at least one character followed by "control" or
			// "Control". A channel named just "control" is not a control channel.
			if (channel.isActive() && channel.getName().matches(".+[cC]ontrol")) {
				controlChannels.add(channel);
			}
		}
		Map<String, String> replayControlMeasurement = new HashMap<>();
		for (Channel controlChannel : controlChannels) {
			// A replay curve with the channel's own name wins. Otherwise the factory alias is
			// used, but only if it differs from the name and exists in the replay roast. Channels
			// whose factory singleton is absent are skipped.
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
	 * Starts a roast and schedules one replayer per control channel that has a replay curve and a
	 * writable source. Must run on the FX thread.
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

		// The mapping is computed before starting; if the start is refused, no replay or control
		// write is scheduled.
		if (!startRoasting()) return;

		for (Map.Entry<String, String> entry : replayControlMeasurement.entrySet()) {
			String controlMeasurement = entry.getKey();
			String replayMeasurement = entry.getValue();

			// Rechecked per entry because the channel's active state is queried from appModel
			// here, not from the Channel object.
			if (!controlMeasurement.matches(".+[cC]ontrol") || !appModel.isChannelActive(controlMeasurement)) continue;

			MeasurementReaderWriter writableSource = findWritableSource(controlMeasurement);
			if (writableSource == null) {
				JavaFxUtil.showAlert(
						Alert.AlertType.WARNING,
						application.getStage(),
						Messages.m_("Error starting replay for {0}", Messages.m_(controlMeasurement)),
						Messages.m_("No writable source found to control!"));
				continue;
			}
			initWritableSource(replayMeasurement, controlMeasurement, writableSource, 0L);
			state.setReplayStarted(true);
			state.setReplaying(true);
			long time = NanoTime.currentTimeMillis();
			// 250ms headstart delay
			int initialDelay = (int) ((((time / 1000) * 1000) + 1000) - time - 250);
			RoastReplayer replayer = new RoastReplayer(replayMeasurement, controlMeasurement, writableSource,
					roastingModel, replayRoast, runnable -> controlExecutor.execute(runnable));
			replayers.add(replayer);
			controlFutures.add(roastingManager.getExecutor().scheduleAtFixedRate(replayer, initialDelay, 1000,
					TimeUnit.MILLISECONDS));
		}
	}

	private void forceStart() {
		roastingManager.forceStart(roastingModel, DateUtil.newDateTruncated(3L));
	}

	/**
	 * Stops all replayers and schedules the control resets, then clears the replay flags. Resets
	 * happen only if replay was running.
	 */
	private void suspendRoasting() {
		if (!replayers.isEmpty()) {
			// cancel(false) lets a tick that is already running finish.
			controlFutures.forEach(f -> f.cancel(false));
			controlFutures.clear();
			replayers.clear();
			Roast replayRoast = appModel.getReferences().get(appModel.getSelectedProfileId());
			Map<String, String> replayControlMeasurement = getReplayMeasurements(appModel.getActiveChannels(),
					replayRoast);

			for (Map.Entry<String, String> entry : replayControlMeasurement.entrySet()) {
				String controlMeasurement = entry.getKey();
				String replayMeasurement = entry.getValue();
				// The reset writes scheduled here stay in controlFutures until the next suspend.
				initWritableSource(replayMeasurement, controlMeasurement, findWritableSource(controlMeasurement),
						appModel.getPreferences().getResetGasThreshold());
			}
		}
		state.setReplaying(false);
		state.setReplayStarted(false);
	}

	/**
	 * Asks for confirmation, discards the roast and returns to the start panel. Must run on the FX
	 * thread with a roast in progress.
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
		// Only NO cancels; any other result continues with the abort.
		if (result.get() == ButtonType.NO) return;

		// The two-step stop button is reset before the roast is discarded.
		if (mainPanelController.getPrimaryButton().getOnAction() instanceof ConfirmStopHandler) {
			ConfirmStopHandler stopHandler = (ConfirmStopHandler) mainPanelController.getPrimaryButton().getOnAction();
			stopHandler.reset(mainPanelController.getPrimaryButton());
		}
		suspendRoasting();
		roastingManager.abortRoasting(roastingModel);
		// Only one of log and model set triggers action: a model without a log is finished, and a
		// log without a model starts a new model. Both or neither set leaves things unchanged.
		if (appModel.getBetweenBatchLog() == null && appModel.getBetweenBatchModel() != null) {
			finishBetweenBatchModel();
		} else if (appModel.getBetweenBatchLog() != null && appModel.getBetweenBatchModel() == null) {
			// Starts the between-batch log on the next whole second, strictly after now.
			// 12,345,678 ms gives 12,346,000; exactly 12,345,000 also gives 12,346,000.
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
	 * Creates the between-batch model, feeds it from the hub and mirrors its comments into the
	 * main panel.
	 */
	private void initBetweenBatchModel(Date startDate) {
		appModel.setBetweenBatchModel(new BetweenBatchModel(appModel, startDate));
		measurementHub.addModel(appModel.getBetweenBatchModel());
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
}
