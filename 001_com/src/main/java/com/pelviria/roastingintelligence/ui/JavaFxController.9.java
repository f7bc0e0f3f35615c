package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.task.RoastReplayer;
import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.StatusDot;
import com.pelviria.roastingintelligence.ui.components.TicketPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import java.net.URI;
import java.text.MessageFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Objects;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.atomic.AtomicBoolean;
import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.InvalidationListener;
import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.geometry.Point2D;
import javafx.geometry.Side;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogEvent;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.input.GestureEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.input.TouchEvent;
import javafx.stage.PopupWindow;
import javafx.stage.WindowEvent;
import javafx.util.Duration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.BlendComponent;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.jfree.chart.fx.ChartViewer;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
		RoastingAnalyzerListener, SettingsListener, Observer {
	private final Log log = LogFactory.getLog(JavaFxController.class);
	/**
	 * Copy-on-write sets can be iterated while other threads add or remove entries.
	 */
	private final Set<RoastReplayer> replayers = new CopyOnWriteArraySet<>();
	/**
	 * Copy-on-write sets can be iterated while other threads add or remove entries.
	 */
	private final Set<ScheduledFuture<?>> controlFutures = new CopyOnWriteArraySet<>();
	// Services
	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	// State
	private final AtomicBoolean shiftDown = new AtomicBoolean();
	/**
	 * Volatile because it is read both from callback threads and from the FX thread.
	 */
	private volatile RoastingModel roastingModel;

	// Components
	private MainPanelController mainPanelController;
	private CurveChart roastingChart;
	private Timeline stopRoastingTimer;
	private ButtonBarWindow roastInfoWindow;
	private PopOver ticketPopOver;
	private PopOver profilePopOver;
	private FlickPredictionPanel flickPredictionPanel;

	@Override
	public void settingsChanged(AppModel appModel) {
		// Settings callbacks may come from any thread, so UI work is moved onto the FX thread.
		Platform.runLater(() -> {
			if (!state.getRoastInProgress()) {
			}
			state.setReplayEnabled(appModel.getPreferences().isReplayEnabled());
			if (Objects.nonNull(roastingModel)) {
				// Only the remaining time is scheduled, e.g. a 900000 ms limit with 300000 ms
				// elapsed fires after 600000 ms.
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

	@Override
	public void dataReceived(Collection<String> persons, Collection<Profile> profiles, Collection<Lot> lots) {
		Platform.runLater(() -> {
			mainPanelController.populateWorkerSelection(persons,
					appModel.getSelectedRoastingPerson() != null ? appModel.getSelectedRoastingPerson()
							: MainPanelController.CURRENT_USER_SELECTION);
			Long lastScheduleId = appModel.getCurrentScheduleId();
			// Looked up by id among the fresh scheduled roasts. It is null when the schedule no
			// longer exists, which leads to the reset below.
			Scheduled lastSchedule = appModel.getScheduledRoasts().stream()
					.filter(s -> s.getId().equals(lastScheduleId)).findFirst().orElse(null);
			boolean scheduledSelected = false;
			// Clear a selected schedule before repopulating, and note it so the same schedule can
			// be selected again afterwards.
			if (mainPanelController.getProductionList().getSelectionModel()
					.getSelectedItem() instanceof Scheduled) {
				scheduledSelected = true;
				mainPanelController.getProductionList().getSelectionModel().clearSelection();
			}
			mainPanelController.populateProductionPanel(appModel.getScheduledRoasts(), state);
			if (!state.getRoastInProgress() && profiles != null) {
				int i = 0;
				// Remember the selected lot ids before profiles and lots are reset, so resetLots
				// can restore them. Empty selections keep their null slot.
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

	@Override
	public void roastsUploaded(int count) {
		Platform.runLater(() -> {
			// A negative count marks a failed upload. Zero still counts as success.
			mainPanelController.setSyncStatus(count >= 0 ? StatusDot.Status.SUCCESS : StatusDot.Status.ERROR);
		});
		// Runs on the calling thread, not inside runLater.
		syncTasks();
	}

	// ============================================================================================
	// Roasting
	// ============================================================================================
	private void startStopRoastingTimer(int delay) {
		// Cancel any earlier timer first so only one roast-time alert can ever be pending.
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

	@Override
	public void roastingStarted(RoastingModel roastingModel) {
		// Duration takes milliseconds. With auto detection on, the timer gets one extra minute,
		// e.g. a 900000 ms limit becomes 960000 ms.
		startStopRoastingTimer(appModel.getPreferences().getMaxRoastingTime()
				+ (appModel.getPreferences().isAutoDetectionEnabled() ? 60000 : 0));
		// cancel(false) lets a control task that is already running finish. The set is emptied
		// afterwards so nothing is cancelled twice.
		controlFutures.stream().forEach(f -> f.cancel(false));
		controlFutures.clear();
	}

	@Override
	public void roastingForced(RoastingModel roastingModel) {
		// Must run on the FX thread. This is checked only when assertions are enabled.
		assert Platform.isFxApplicationThread();
		// Same remaining-time rule as on settings change: limit minus elapsed roast duration, in
		// ms.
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

	@Override
	public void roastingStopped(RoastingModel roastingModel) {
		// Must run on the FX thread. This is checked only when assertions are enabled.
		assert Platform.isFxApplicationThread();
		stopStopRoastingTimer();
		roastingChart.setEndMarker(roastingModel.getDuration());
		state.setPhase(JavaFxApplicationState.Phase.STOPPED);
		if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			// Roast duration is in milliseconds and the chart bound is in seconds. The bound is
			// that duration plus four minutes, e.g. 600000 ms gives 600 + 240 = 840 s. It is only
			// ever widened here, never shrunk.
			long minBetweenBatchUpperBound = (roastingModel.getDuration() / 1000) + (4 * 60);
			if (roastingChart.getTimeRangeUpperBound() < minBetweenBatchUpperBound) {
				roastingChart.setTimeRangeUpperBound(minBetweenBatchUpperBound);
			}
			// Between-batch band runs from the roast end to fifteen minutes later, in ms, e.g.
			// 600000 to 1500000.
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
		roastingManager.forceStart(model, startDate);
	}

	@Override
	public void truningPointDetected(RoastingModel model, Date turningPointDate) {
		model.setTurningPoint(turningPointDate);
		model.notifyObservers();
		// Time is relative to the roast start, in ms, and is computed before handing off to the FX
		// thread.
		long time = turningPointDate.getTime() - model.getStartDate().getTime();
		Platform.runLater(() -> roastingChart.addTimeMarker(time, Messages.m_("Turning point")));
	}

	@Override
	public void endDetected(RoastingModel model, Date endDate) {
		Platform.runLater(() -> {
			Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
					Messages.m_("End of roast detected! Do you want to stop roasting?"), ButtonType.YES,
					ButtonType.NO);
			alert.setTitle(Messages.m_("Curve analyzer"));
			alert.setHeaderText(null);
			// Fires when the dialog sets its result. Only YES stores the detected end and stops
			// the roast.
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
		// Checked when the timer fires, so a roast that already ended raises no alert.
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

	private void updateOffsetOnEndChange(ObservableValue s, Long o, Long n) {
		// Offset is the new end minus the roast duration, e.g. end 660000 ms and duration 600000
		// ms give 60000 ms.
		appModel.getBetweenBatchModel().setOffset(n - roastingModel.getDuration());
	}

	private void onFinishRequested(ActionEvent e) {
		finishRoasting();
	}

	private void onProfileButtonAction(ActionEvent e) {
		showProfilePopup((Node) e.getSource());
	}

	private void onProfileSelected(ObservableValue s, Profile o, Profile n) {
		// Compared by reference. The popover closes even when the same profile is chosen again.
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

	private void onSmartPredictionsToggled(CurveModel curveModel, CurvePredictionListener predictionListener,
			ObservableValue v, Boolean o, Boolean n) {
		// Switching off detaches the listener, drops its predictions and removes the chart
		// annotation. Switching on only reattaches it.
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

	private void onPrimaryClickOverride(MouseEvent e) {
		// In SETUP with the override active, a primary click is consumed and fires the primary
		// button instead.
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
		replayers.forEach(r -> r.setPaused(!n));
	}

	private void onRi5ReleaseDismissed(MessageBox ri5ReleasePanel, ActionEvent e) {
		mainPanelController.removeMessagePanel(ri5ReleasePanel);
	}

	private void onWarningDismissed(MessageBox warningPanel, ActionEvent e) {
		mainPanelController.removeMessagePanel(warningPanel);
	}

	private void onRoastingActiveChanged(ObservableValue v, Boolean o, Boolean n) {
		// Only the false-to-true change shows the running profile. Every other change clears the
		// status.
		if (!o && n) {
			updateStatus(appModel.getProfiles().get(roastingModel.getRoast().getProfile()));
		} else {
			updateStatus(null);
		}
	}

	private void onSmartPredictionsChanged(ObservableValue v, Boolean o, Boolean n) {
		// Not stored in STOPPED, because roastingStopped turns the switch off and that must not
		// overwrite the saved preference.
		if (!JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
			preferences.getPreferences().putBoolean("smartPredictionsEnabled", n);
		}
	}

	private void onSupportButtonAction(ActionEvent e) {
		// Toggles the ticket popover, anchored at the support button's top-left screen point.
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
			// Always at least one slot, even for a profile with no components. Components without
			// lots do not advance i, so later lot ids shift left and trailing slots stay null.
			// Example: components [no lots, lot 7] give [7, null].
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
		shiftDown.set(k.isShiftDown());
		// Override turns off once Ctrl or Alt is up, or when R is released.
		if (!k.isControlDown() || !k.isAltDown() || KeyCode.R == k.getCode()) {
			mainPanelController.setConnectedOveride(false);
		}
	}

	private void onKeyPressed(KeyEvent k) {
		shiftDown.set(k.isShiftDown());
		// Override turns on with Ctrl+Alt or Ctrl+R.
		if (k.isControlDown() && (k.isAltDown() || KeyCode.R == k.getCode())) {
			mainPanelController.setConnectedOveride(true);
		}
	}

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
		// Selects all when nothing is selected, otherwise clears the selection.
		if (mainPanelController.getProductionList().getSelectionModel().getSelectedIndices().size() == 0) {
			mainPanelController.getProductionList().getSelectionModel().selectAll();
		} else {
			mainPanelController.getProductionList().getSelectionModel().clearSelection();
		}
	}

	private ListCell createProductionCell(ListView p) {
		return new ProductionListCell();
	}

	private void onChannelPanelWidthChanged(ObservableValue s, Number o, Number n) {
		for (Node node : mainPanelController.getChannelStatusPanel().getChildren()) {
			ChannelStatusLabel csl = (ChannelStatusLabel) node;
			// Channel labels switch to compact fonts at widths up to 800.
			csl.setupFonts(n.intValue() <= 800);
		}
	}

	private void onRoastInfoClose(ActionEvent e) {
		roastInfoWindow.hide();
	}

	private void onEndTimeChanged(ObservableValue s, Long o, Long n) {
		Long endTime = n.longValue();
		roastingChart.setEndMarker(endTime);
	}

	private void onStartTimeChanged(ObservableValue s, Long o, Long n) {
		Long startTime = n.longValue();
		roastingChart.setStartMarker(startTime);
	}

	private void printSelectedLegacy(ActionEvent e) {
		// Prints only when at least one item is selected.
		if (mainPanelController.getProductionList().getSelectionModel()
				.getSelectedIndices().size() > 0) {
			Roast[] selectedRoasts =
					mainPanelController.getProductionList().getSelectionModel()
							.getSelectedItems().stream().map(i -> (Roast) i)
							.toArray(s -> new Roast[s]);
			printRoastsLegacy(selectedRoasts);
		}
	}

	private void printSelectedCustom(ActionEvent e) {
		// Prints only when at least one item is selected.
		if (mainPanelController.getProductionList().getSelectionModel()
				.getSelectedIndices().size() > 0) {
			Roast[] selectedRoasts =
					mainPanelController.getProductionList().getSelectionModel()
							.getSelectedItems().stream().map(i -> (Roast) i)
							.toArray(s -> new Roast[s]);
			printRoastsCustom(selectedRoasts);
		}
	}
}
