package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.listener.CurvePredictionListener;
import com.pelviria.roastingintelligence.listener.FirstCrackPredictionListener;
import com.pelviria.roastingintelligence.listener.FlickPredictionListener;
import com.pelviria.roastingintelligence.ui.components.CommentPopup;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.util.model.Unit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Observer;
import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ListView;
import javafx.scene.image.ImageView;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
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
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.impl.CombinedCurveModel;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.SkipCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.model.impl.TailCurveModel;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.NanoTime;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener,
        RoastingListener, RoastingAnalyzerListener, SettingsListener, Observer {

	private final Log log = LogFactory.getLog(JavaFxController.class);

	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();

	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final PreferencesStore preferences;

	private volatile RoastingModel roastingModel;

	private MainPanelController mainPanelController;

	private Node chartPanel;
	private CurveChart roastingChart;
	private FinishPanel finishPanel;
	private PopOverHandler<CommentPopup> commentPopOver;
	private PopOver profilePopOver;

	private FlickPredictionPanel flickPredictionPanel;

	private BooleanProperty curvePredictionEnabledProperty;
	private BooleanProperty firstCrackPredictionEnabledProperty;
	private BooleanProperty flickPredictionEnabledProperty;

	/**
	 * Rearrange the UI for the roasting progress screen.
	 */
	private void switchToProgressPanel() {
		// This method builds and changes JavaFX nodes, so it must run on the FX application
		// thread; the assert is checked only when assertions are enabled.
		assert Platform.isFxApplicationThread();

		chartPanel = createChartPanel();

		CommentPopup commentPopup = new CommentPopup(appModel, roastingModel);
		// The temperature input is set up only when comments are entered by temperature, using the
		// preferred unit with Celsius as the default.
		if (roastingModel.getAppModel().getPreferences().isCommentingByTemp()) {
			commentPopup.initTempInput(roastingModel.getAppModel().getPreferences().getPreferredUnit(Unit.CELSIUS));
		}
		commentPopup.setCommentValueProvider(new CommentPopup.RoastingModelValueProvider(roastingModel));

		commentPopOver = new PopOverHandler<>(commentPopup, this::showCommentPopup);
		// The same handler receives both press and release, so it can tell the two apart and open
		// the comment popup from them.
		chartPanel.addEventHandler(MouseEvent.MOUSE_PRESSED, commentPopOver);
		chartPanel.addEventHandler(MouseEvent.MOUSE_RELEASED, commentPopOver);

		// The toggle is set from the stored preference before any listener binds to it, so every
		// bound listener starts in the saved state; without a stored value it starts on.
		mainPanelController.getSmartPredictionsSwitchToggle().onProperty().set(
				preferences.getPreferences().getBoolean("smartPredictionsEnabled", true));

		for (Channel channel : appModel.getVisibleChannels(Channel.Visibility.CHART)) {
			CurveModel curveModel = roastingModel.getCurveModel(channel);
			roastingChart.putPrimaryCurveModel(curveModel, channel.getColor());
			CurveModel riseRateModel = null;
			if (channel.isRorEnabled()) {
				riseRateModel = roastingModel.getRorModel(channel);
				roastingChart.putSecondaryCurveModel(riseRateModel, channel.getColor().brighter());
			}

			// Prediction is wired only for the channel whose curve is named "beanTemperature", and
			// only when the request interval is positive; an interval of zero turns curve
			// prediction off even if it is enabled.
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
				predictionListener.getEnabledProperty().bind(mainPanelController.getSmartPredictionsSwitchToggle().onProperty());

				curveModel.addListener(predictionListener);

				roastingChart.putPrimaryCurveModel(new SkipCurveModel(predictionModel), channel.getColor());

				predictionListener.getEnabledProperty().addListener((s, o, n) ->
						_lambda$switchToProgressPanel$87(curveModel, predictionListener, s, o, n));

				// Only the bean temperature channel reaches this point, so this field holds the
				// enabled property of that channel's prediction listener.
				this.curvePredictionEnabledProperty = predictionListener.getEnabledProperty();

				if (channel.isRorEnabled()) {
					CombinedCurveModel combinedModel = new CombinedCurveModel(curveModel, predictionModel);
					// The combined model listens to the prediction model, so the predicted rate of
					// rise is recalculated whenever new predictions arrive.
					predictionModel.addListener(combinedModel);
					CurveModel riseRatePredictionModel = new RorCurveModel(combinedModel, appModel.getPreferences().getRorSmoothing());
					riseRatePredictionModel = new ScalingCurveModel(riseRatePredictionModel, appModel.getPreferences().getRor());
					// The predicted rate of rise is smoothed again over 4 points after scaling, on
					// top of the configured rate-of-rise smoothing.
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
				// First crack and flick prediction both listen to the interpolated curve rather
				// than to the raw bean temperature curve.
				LinearInterpolationCurveModel filledCurve = new LinearInterpolationCurveModel(curveModel);
				final FirstCrackPredictionListener firstCrackPredictionListener = new FirstCrackPredictionListener(
						roastingManager, roastingModel, roastingChart, filledCurve);
				filledCurve.addListener(firstCrackPredictionListener);
				firstCrackPredictionListener.getSmartPredictionsEnabledProperty()
						.bind(mainPanelController.getSmartPredictionsSwitchToggle().onProperty());
				this.firstCrackPredictionEnabledProperty = firstCrackPredictionListener.getSmartPredictionsEnabledProperty();
				// If the flick listener's constructor rejects its arguments, the error is logged
				// and flick prediction stays off while first crack prediction keeps running.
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

		if (roastingModel.getAppModel().getPreferences().isAutoDetectionEnabled()) {
			// With auto detection the visible range starts at -60, before the roast's zero point,
			// and the detecting marker is shown until the start is found.
			roastingChart.setTimeRange(-60L, appModel.getPreferences().getTime());
			roastingChart.setDetectingMarker();
		}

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
		if (appModel.getPreferences().isAutoDetectionEnabled()) {
			mainPanelController.getPrimaryButton().setGraphic(new ImageView(JavaFxUtil.ICON_FORCE_START));
			mainPanelController.getPrimaryButton().setText(Messages.m_("Force start"));
			mainPanelController.getPrimaryButton().setOnAction(e -> _lambda$switchToProgressPanel$89(e));
		} else {
			mainPanelController.getPrimaryButton().setGraphic(new ImageView(JavaFxUtil.ICON_STOP));
			mainPanelController.getPrimaryButton().setText(Messages.m_("Stop"));
			mainPanelController.getPrimaryButton().setOnAction(createStopHandler());
		}
		// Clearing the click handler leaves the action handler set above as the only response to
		// the button.
		mainPanelController.getPrimaryButton().setOnMouseClicked(null);

		mainPanelController.getSecondaryButton().disableProperty().unbind();
		mainPanelController.getSecondaryButton().visibleProperty().unbind();
		mainPanelController.getSecondaryButton().graphicProperty().unbind();
		mainPanelController.getSecondaryButton().textProperty().unbind();
		mainPanelController.getSecondaryButton().onActionProperty().unbind();
		mainPanelController.getSecondaryButton().setGraphic(new ImageView(JavaFxUtil.ICON_CLOSE));
		mainPanelController.getSecondaryButton().setText(Messages.m_("Abort"));
		mainPanelController.getSecondaryButton().setOnAction(e -> _lambda$switchToProgressPanel$90(e));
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

		if (mainPanelController.getSlidingPanel().getTranslateX() >= 0.0) {
			mainPanelController.toggleSlidingPanel(mainPanelController.getProductionPanel());
		}
		mainPanelController.getCommentsSlidingPanel().init(roastingModel);
	}

	private void showCommentPopup(PopOverHandler<CommentPopup> popup, Point2D location) {
		long time = roastingModel.getDuration();
		Measure temp = roastingModel.getTempAtTime(time);

		CommentPopup commentPopup = popup.getContentNode();
		// Durations of zero or less are shown as 0. With no temperature at that time, the
		// temperature input is cleared and hidden.
		commentPopup.getTimeInput().setValue(time > 0 ? time : 0L);
		commentPopup.getTempInput().setValue(temp != null ? temp.getAmount() : null);
		commentPopup.getTempInput().setVisible(appModel.getPreferences().isCommentingByTemp() && temp != null);
		commentPopup.updateEventButtons(appModel.getPreferences().getEnabledEventsPopup());
		commentPopup.toFront();

		popup.show(application.getStage(), location);
	}

	private void showBetweenBatchCommentPopup(PopOverHandler<CommentPopup> popup, Point2D position) {
		final long time = appModel.getBetweenBatchModel().getDuration();
		// Between batches only gas and airflow events are offered, and only those that are also
		// enabled; the list keeps this fixed order and may end up empty.
		final List<String> events = new ArrayList<>(Arrays.asList("gas", "airflow"));
		events.retainAll(Arrays.asList(appModel.getPreferences().getEnabledEventsPopup()));
		CommentPopup commentPopup = popup.getContentNode();
		commentPopup.getTimeInput().setValue(time > 0 ? time : 0L);
		commentPopup.updateEventButtons(events.toArray(new String[0]));
		commentPopup.toFront();
		popup.show(application.getStage(), position);
	}

	private void showProfilePopup(Node node) {
		// A second click on the switch button closes an open popup instead of rebuilding it.
		if (profilePopOver.isShowing()) {
			profilePopOver.hide();
			return;
		}

		ListView<Profile> profileView = new ListView<Profile>();
		profileView.setFixedCellSize(24);
		profileView.setPrefWidth(300);
		// Each row is 24 high, plus 2 for the border, capped at 362 (15 rows); for example 3
		// profiles give 74.
		profileView.setPrefHeight(Math.min(362, 24 * appModel.getProfiles().size() + 2));
		for (Profile profile : appModel.getProfiles().values()) {
			profileView.getItems().add(profile);
			// Preselects the profile already assigned to the roast, so the selection listener
			// fires only when the user picks a different one.
			if (profile.getId().equals(roastingModel.getRoast().getProfile())) {
				profileView.getSelectionModel().select(profile);
			}
		}
		profileView.getSelectionModel().selectedItemProperty().addListener((s, o, n) ->
				_lambda$showProfilePopup$91(s, o, n));
		profilePopOver.setContentNode(profileView);
		profilePopOver.sizeToScene();
		profilePopOver.show(node);
	}

	private synchronized void switchProfile(Profile profile) {
		log.info("Switching profile to " + profile);
		// The old reference is removed before the profile id changes; the new reference is set
		// only if one is stored for the new profile's id.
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

		// The status is rebuilt from scratch, and it stays empty when no roast is in progress.
		mainPanelController.getStatusLabel().getChildren().clear();

		if (state.getRoastInProgress()) {
			Button switchProfileButton = new Button();
			switchProfileButton.getStyleClass().add("button--transparent");
			switchProfileButton.setGraphic(new ImageView(JavaFxUtil.ICON_SWITCH));
			switchProfileButton.setOnAction(e -> _lambda$updateStatus$92(e));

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
		assert Platform.isFxApplicationThread();

		// A finished roast is marked not consistent until it is saved.
		state.setRoastConsistent(false);

		roastingChart.setEndMarker(roastingModel.getDuration());
		if (appModel.getPreferences().isBetweenBatchProtocolEnabled()) {
			mainPanelController.showBetweenBatchTimer(
					NanoTime.currentTimeMillis() - appModel.getBetweenBatchModel().getStartDate().getTime());
		}

		mainPanelController.getPrimaryButton().setGraphic(new ImageView(JavaFxUtil.ICON_CHECK_WHITE));
		mainPanelController.getPrimaryButton().setText(Messages.m_("Save"));
		mainPanelController.getPrimaryButton().setOnAction(e -> _lambda$switchToFinishPanel$93(e));
		// Save stays disabled until the start and end time and the start and end weight all hold
		// values.
		mainPanelController.getPrimaryButton().disableProperty().bind(finishPanel.startTimeProperty().isNull()
				.or(finishPanel.endTimeProperty().isNull())
				.or(finishPanel.startWeightProperty().isNull())
				.or(finishPanel.endWeightProperty().isNull()));

		// The finish form starts from the full roast: time 0 to the current duration, with the
		// recorded weights and empty roast values and notes.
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
		finishPanel.endTimeProperty().addListener((s, o, n) -> _lambda$switchToFinishPanel$94(s, o, n));

		mainPanelController.getCenterPanel().setLeft(finishPanel);
	}

	private void resetProfiles() {
		Long selectedProfileId = appModel.getSelectedProfileId();
		mainPanelController.getProfileSearch().reset(appModel.getProfiles().values());
		// After the search list is rebuilt, the previously selected profile is selected again,
		// looked up by its id.
		mainPanelController.getProfileSelect().getSelectionModel()
				.select(appModel.getProfiles().get(selectedProfileId));
	}

	private void selectSchedule(Scheduled scheduled) {
		// The scheduled id is kept in both the app model and the UI state; resetSchedule clears
		// both.
		appModel.setCurrentScheduledId(scheduled.getId());
		state.setScheduled(scheduled.getId());
		mainPanelController.setSelectedScheduled(scheduled, appModel);
	}

	private void resetSchedule() {
		appModel.setCurrentScheduledId(null);
		state.setScheduled(null);
	}

	private void resetBetweenBatchLog(ActionEvent ae) {
		Alert alert = new Alert(Alert.AlertType.WARNING);
		// The warning alert already has OK; Cancel is added so the user can back out.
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
		// The between-batch data is reset only when OK is chosen; Cancel or closing the dialog
		// leaves it untouched.
		alert.resultProperty().addListener(e -> {
			if (ButtonType.OK.equals(alert.getResult())) {
				appModel.getBetweenBatchModel().reset();
			}
		});
		// showAndWait blocks until the dialog is closed.
		JavaFxUtil.center(application.getStage(), alert).showAndWait();
	}

}
