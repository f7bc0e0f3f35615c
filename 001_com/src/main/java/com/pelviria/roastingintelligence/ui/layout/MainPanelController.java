package com.pelviria.roastingintelligence.ui.layout;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.function.Function;

import javafx.animation.Animation;
import javafx.animation.Interpolator;
import javafx.animation.RotateTransition;
import javafx.application.Platform;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextFlow;
import javafx.util.Duration;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CommentListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.util.Messages;

import com.pelviria.roastingintelligence.ui.JavaFxApplicationState;
import com.pelviria.roastingintelligence.ui.components.ChannelStatusLabel;
import com.pelviria.roastingintelligence.ui.components.CommentPopup;
import com.pelviria.roastingintelligence.ui.components.ControlSlider;
import com.pelviria.roastingintelligence.ui.components.MessageBox;
import com.pelviria.roastingintelligence.ui.components.StatusDot;
import com.pelviria.roastingintelligence.ui.components.ToggleSwitch;
import com.pelviria.roastingintelligence.ui.util.PopOverHandler;
import com.pelviria.roastingintelligence.ui.util.RendererListCell;
import com.pelviria.util.model.Unit;

/**
 * The controller of the main window: the start panel (profile, lots, start weight, reference),
 * the chart centre, the status, timer, comment and reference panels in the sidebar, the
 * production and task lists in the sliding panel, the control sliders, the sync indicator and the
 * message panels.
 */
public class MainPanelController implements Initializable, SettingsListener {

	/** The worker choice standing for the logged-in user; compared by identity. */
	public static final String CURRENT_USER_SELECTION = new String("CURRENT_USER");

	@FXML
	private BorderPane root;

	@FXML
	private BorderPane centerPanel;

	@FXML
	private Node startPanel;

	@FXML
	private ProfileSearch profileSearch;

	@FXML
	private VBox lotsPanel;

	@FXML
	private TextField startWeightField;

	@FXML
	private Label weightUnitLabel;

	@FXML
	private Label startReferenceLabel;

	@FXML
	private VBox messagePanel;

	@FXML
	private Node referencePanel;

	@FXML
	private TextFlow referenceText;

	@FXML
	private Node commentsPanel;

	@FXML
	private Pane upcomingCommentsPanel;

	@FXML
	private Button commentConfigurationButton;

	@FXML
	private Button commentsSideMenuButton;

	@FXML
	private Node smartPredictionsSwitchPanel;

	@FXML
	private ToggleSwitch smartPredictionsSwitchToggle;

	@FXML
	private Node replaySwitchPanel;

	@FXML
	private ToggleSwitch replaySwitch;

	@FXML
	private Node sourceStatusPanel;

	@FXML
	private Label sourceStatusLabel;

	@FXML
	private Label sourceStatusValueLabel;

	@FXML
	private Pane channelStatusPanel;

	@FXML
	private Node timerPanel;

	@FXML
	private TimerLabel timerLabel;

	@FXML
	private TimerLabel secondaryTimerLabel;

	@FXML
	private PercentageLabel percentageLabel;

	@FXML
	private Node betweenBatchPanel;

	@FXML
	private Node betweenBatchLog;

	@FXML
	private TimerLabel betweenBatchTimerLabel;

	@FXML
	private VBox betweenBatchCommentsPanel;

	@FXML
	private Button betweenBatchRestartButton;

	@FXML
	private TextFlow statusLabel;

	@FXML
	private Button primaryButton;

	@FXML
	private Button secondaryButton;

	@FXML
	private Button syncButton;

	@FXML
	private Node syncIcon;

	@FXML
	private StatusDot syncStatusDot;

	@FXML
	private Label lastSyncedLabel;

	@FXML
	private Button supportButton;

	@FXML
	private Node bulkActionPanel;

	@FXML
	private Button bulkSelectButton;

	@FXML
	private Button bulkPrintButton;

	@FXML
	private Pane slidingPanel;

	@FXML
	private Node productionPanel;

	@FXML
	private ListView<Object> productionList;

	@FXML
	private TasksPanel tasksPanel;

	@FXML
	private CommentsSlidingPanel commentsSlidingPanel;

	@FXML
	private ComboBox<String> workerComboBox;

	@FXML
	private Label userInfoLabel;

	@FXML
	private ControlSlider gasControl;

	@FXML
	private ControlSlider airflowControl;

	@FXML
	private ControlSlider speedControl;

	private final TextFormatter<Double> startWeight = new TextFormatter<>(new FinishPanel.NumberConverter());
	private final List<ComboBox<Lot>> lotComboBoxes = new ArrayList<>();
	private final Map<Channel, ChannelStatusLabel> channelStatusLabels = new LinkedHashMap<>();
	private final Map<RoastingComment, Label> betweenBatchComments = new LinkedHashMap<>();
	private final List<Scheduled> scheduledRoasts = new ArrayList<>();
	private final List<Object> roasts = new ArrayList<>();
	private RotateTransition syncAnimation;
	private MessageListener messageListener;
	private AppModel appModel;
	private Node machineErrorPanel;
	private PopOverHandler<CommentPopup> betweenBatchChartHandler;
	private boolean connectedOveride;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		startWeightField.setTextFormatter(startWeight);
		// A negative start weight is refused with a message and the last value comes back.
		startWeight.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (newValue != null && newValue < 0) {
				messageListener.publishMessage(MessageListener.MessageType.ERROR, Messages.m_("Start weight is negative!"));
				startWeight.setValue(oldValue);
			}
		});

		startReferenceLabel.visibleProperty().bind(startReferenceLabel.textProperty().isNotEmpty());
		startReferenceLabel.managedProperty().bind(startReferenceLabel.visibleProperty());

		workerComboBox.setButtonCell(newWorkerCell());
		workerComboBox.setCellFactory(listView -> newWorkerCell());
		workerComboBox.getItems().setAll(CURRENT_USER_SELECTION);
		workerComboBox.setValue(CURRENT_USER_SELECTION);

		productionList.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);

		// The replay switch comes with its label; the sliders show only once configured.
		replaySwitchPanel.visibleProperty().bind(replaySwitch.visibleProperty());
		replaySwitchPanel.managedProperty().bind(replaySwitchPanel.visibleProperty());
		for (ControlSlider control : new ControlSlider[] { gasControl, airflowControl, speedControl }) {
			control.visibleProperty().bind(control.configuredProperty());
		}

		commentsSideMenuButton.setOnAction(e -> toggleSlidingPanel(commentsSlidingPanel));
		commentsSideMenuButton.managedProperty().bind(commentsSideMenuButton.visibleProperty());
		commentsSlidingPanel.setVisible(false);

		syncAnimation = new RotateTransition(Duration.seconds(1), syncIcon);
		syncAnimation.setByAngle(360);
		syncAnimation.setCycleCount(Animation.INDEFINITE);
		syncAnimation.setInterpolator(Interpolator.LINEAR);

		hideBetweenBatchTimer();
		setDisconnected();
	}

	private RendererListCell<String> newWorkerCell() {
		return new RendererListCell<>(w -> w == CURRENT_USER_SELECTION ? Messages.m_("Default (Current user)") : w);
	}

	public void setMessageListener(MessageListener messageListener) {
		this.messageListener = messageListener;
	}

	/**
	 * Keeps the model for the status panels, rebuilds the channel labels and removes the
	 * machine error once a machine with channels is selected. May be called from any thread.
	 */
	@Override
	public void settingsChanged(AppModel appModel) {
		Platform.runLater(() -> {
			this.appModel = appModel;
			weightUnitLabel.setText(Messages.m_(appModel.getPreferences().getWeightUnit()));

			channelStatusLabels.clear();
			for (Channel channel : appModel.getActiveChannels()) {
				if (channel.isVisible(Channel.Visibility.STATUS)) {
					channelStatusLabels.put(channel, new ChannelStatusLabel(channel));
				}
			}
			channelStatusPanel.getChildren().setAll(channelStatusLabels.values());

			if (machineErrorPanel != null && appModel.getSelectedMachine() != null
					&& appModel.getSelectedMachine().getChannels() != null
					&& appModel.getSelectedMachine().getChannels().length > 0) {
				messagePanel.getChildren().remove(machineErrorPanel);
				machineErrorPanel = null;
			}
		});
	}

	// ============================================================================================
	// Worker and user
	// ============================================================================================

	public ObservableValue<String> workerProperty() {
		return workerComboBox.valueProperty();
	}

	/**
	 * Offers the current user and the given persons; selects the given one, or the current
	 * user when it is not among them.
	 */
	public void populateWorkerSelection(Collection<String> persons, String selected) {
		List<String> items = new ArrayList<>();
		items.add(CURRENT_USER_SELECTION);
		items.addAll(persons);
		workerComboBox.getItems().setAll(items);
		workerComboBox.setValue(selected != CURRENT_USER_SELECTION && persons.contains(selected) ? selected : CURRENT_USER_SELECTION);
	}

	public void setUserInfo(String userInfo) {
		userInfoLabel.setText(userInfo);
	}

	// ============================================================================================
	// Production and tasks
	// ============================================================================================

	public ListView<Object> getProductionList() {
		return productionList;
	}

	/**
	 * Lists the scheduled roasts (by date) before the completed roasts. The list is locked while
	 * a roast is in progress.
	 */
	public void populateProductionPanel(Collection<Scheduled> scheduled, JavaFxApplicationState state) {
		productionList.disableProperty().bind(state.roastInProgressProperty());
		scheduledRoasts.clear();
		scheduledRoasts.addAll(scheduled);
		scheduledRoasts.sort(Comparator.comparing(Scheduled::getDate, Comparator.nullsLast(Comparator.naturalOrder())));
		updateProductionList();
	}

	/**
	 * Replaces the completed roasts of the list.
	 */
	@SuppressWarnings("rawtypes")
	public void populateProductionPanel(Collection completedRoasts) {
		roasts.clear();
		roasts.addAll(completedRoasts);
		updateProductionList();
	}

	private void updateProductionList() {
		List<Object> items = new ArrayList<>(scheduledRoasts);
		items.addAll(roasts);
		productionList.getItems().setAll(items);
	}

	/**
	 * Fills the start panel from a scheduled roast: its profile (which resets the lots) and
	 * its start weight.
	 */
	public void setSelectedScheduled(Scheduled scheduled, AppModel appModel) {
		Profile profile = appModel.getProfiles().get(scheduled.getProfileId());
		profileSearch.getSearchField().clear();
		// cleared first, so that choosing the profile already selected resets the lots too; an
		// unknown profile leaves none selected
		getProfileSelect().getSelectionModel().clearSelection();
		if (profile != null) {
			getProfileSelect().getSelectionModel().select(profile);
			getProfileSelect().scrollTo(profile);
		}
		if (scheduled.getStartWeight() != null) {
			setStartWeight(scheduled.getStartWeight().toUnit(appModel.getPreferences().getWeightUnit()).getAmount());
		}
	}

	public Node getBulkActionPanel() {
		return bulkActionPanel;
	}

	public Button getBulkSelectButton() {
		return bulkSelectButton;
	}

	public Button getBulkPrintButton() {
		return bulkPrintButton;
	}

	public TasksPanel getTasksPanel() {
		return tasksPanel;
	}

	public Collection<WorkerTask> getTasksList() {
		return tasksPanel.getTasks();
	}

	public void populateTasksPanel(Collection<WorkerTask> tasks) {
		tasksPanel.setTasks(tasks);
	}

	// ============================================================================================
	// Start panel
	// ============================================================================================

	public ProfileSearch getProfileSearch() {
		return profileSearch;
	}

	public ListView<Profile> getProfileSelect() {
		return profileSearch.getProfileSelect();
	}

	/**
	 * Shows the weight unit and offers the model's current lots, keeping the chosen ones.
	 */
	public void populateStartPanel(AppModel appModel) {
		this.appModel = appModel;
		weightUnitLabel.setText(Messages.m_(appModel.getPreferences().getWeightUnit()));
		for (ComboBox<Lot> comboBox : lotComboBoxes) {
			Lot selected = comboBox.getValue();
			comboBox.getItems().setAll(getSortedLots(appModel));
			comboBox.setValue(selected != null ? appModel.getLots().get(selected.getId()) : null);
		}
	}

	private static List<Lot> getSortedLots(AppModel appModel) {
		List<Lot> lots = new ArrayList<>(appModel.getLots().values());
		lots.sort(Comparator.comparing(Lot::toString, String.CASE_INSENSITIVE_ORDER));
		return lots;
	}

	public void setStartWeight(double weight) {
		startWeight.setValue(weight);
	}

	/**
	 * @return the start weight in the preferred weight unit; 0 while the field is empty. Typed text
	 * is committed first, as Shortcut+S starts while the field may still have the focus.
	 */
	public Number getStartWeight() {
		startWeightField.commitValue();
		Double weight = startWeight.getValue();
		return weight != null ? weight : 0;
	}

	/**
	 * One lot choice per given id (at least one), each preselected with the lot of that id. A
	 * null id, or an id whose lot is gone, leaves its choice empty.
	 */
	public void resetLots(AppModel appModel, Long[] lotIds) {
		this.appModel = appModel;
		List<Lot> lots = getSortedLots(appModel);
		lotComboBoxes.clear();
		for (int i = 0; i < Math.max(1, lotIds.length); i++) {
			ComboBox<Lot> comboBox = new ComboBox<>();
			comboBox.setMaxWidth(Double.MAX_VALUE);
			comboBox.getItems().setAll(lots);
			if (i < lotIds.length && lotIds[i] != null) {
				comboBox.setValue(appModel.getLots().get(lotIds[i]));
			}
			lotComboBoxes.add(comboBox);
		}
		lotsPanel.getChildren().setAll(lotComboBoxes);
	}

	/**
	 * @return the chosen lot of each choice; null where none is chosen
	 */
	public Lot[] getSelectedLots() {
		return lotComboBoxes.stream().map(ComboBox::getValue).toArray(Lot[]::new);
	}

	/**
	 * Each chosen lot with its share of the start weight as a fraction; the choices share the
	 * weight equally, and a lot chosen twice gets both shares. Empty while a choice is missing.
	 */
	public Map<Lot, BigDecimal> getLotComponents() {
		Lot[] lots = getSelectedLots();
		Map<Lot, BigDecimal> components = new LinkedHashMap<>();
		for (Lot lot : lots) {
			if (lot == null) {
				return Collections.emptyMap();
			}
			components.merge(lot, BigDecimal.ONE.divide(BigDecimal.valueOf(lots.length), 10, RoundingMode.HALF_EVEN), BigDecimal::add);
		}
		return components;
	}

	/**
	 * Shows the reference roast of the profile, or that it has none; nothing without a profile.
	 */
	public void setStartPanelReference(Profile profile, AppModel appModel) {
		if (profile == null) {
			startReferenceLabel.setText(null);
			return;
		}
		Roast reference = appModel.getReferences().get(profile.getId());
		if (reference == null) {
			startReferenceLabel.setText(Messages.m_("You don\u2019t have a roast assigned as the reference for the selected profile."));
		} else {
			String date = reference.getStartDate() != null ? DateFormat.getDateInstance(DateFormat.MEDIUM).format(reference.getStartDate()) : "";
			String lot = reference.getLot() != null ? reference.getLot().toString() : "";
			startReferenceLabel.setText(Messages.m_("Reference") + ": " + lot + " " + date);
		}
	}

	/**
	 * Shows that no usable machine is selected, with a link that runs the given handler.
	 */
	public void showMachineErrorPanel(EventHandler<ActionEvent> selectMachineHandler) {
		messagePanel.getChildren().remove(machineErrorPanel);
		Label text = new Label(Messages.m_("Before starting to roast you have to select a machine in the preferences!"));
		text.setWrapText(true);
		Hyperlink link = new Hyperlink(Messages.m_("Select machine"));
		link.setOnAction(selectMachineHandler);
		VBox panel = new VBox(text, link);
		panel.getStyleClass().add("info-message--error");
		machineErrorPanel = panel;
		messagePanel.getChildren().add(0, panel);
	}

	public Node getStartPanel() {
		return startPanel;
	}

	public BorderPane getCenterPanel() {
		return centerPanel;
	}

	// ============================================================================================
	// Panels and messages
	// ============================================================================================

	public Node getMessagePanel() {
		return messagePanel;
	}

	public Node getReferencePanel() {
		return referencePanel;
	}

	public Node getCommentsPanel() {
		return commentsPanel;
	}

	public Node getSmartPredictionsSwitchPanel() {
		return smartPredictionsSwitchPanel;
	}

	public Node getSourceStatusPanel() {
		return sourceStatusPanel;
	}

	public Node getTimerPanel() {
		return timerPanel;
	}

	public MessageBox showMessagePanel(String text, String styleClass, Button closeButton) {
		MessageBox messageBox = new MessageBox(text, styleClass, closeButton);
		messagePanel.getChildren().add(messageBox);
		return messageBox;
	}

	public void removeMessagePanel(MessageBox messageBox) {
		messagePanel.getChildren().remove(messageBox);
	}

	// ============================================================================================
	// Buttons and switches
	// ============================================================================================

	public Button getPrimaryButton() {
		return primaryButton;
	}

	public Button getSecondaryButton() {
		return secondaryButton;
	}

	public Button getSyncButton() {
		return syncButton;
	}

	public Button getSupportButton() {
		return supportButton;
	}

	public Button getBetweenBatchRestartButton() {
		return betweenBatchRestartButton;
	}

	public Button getCommentConfigurationButton() {
		return commentConfigurationButton;
	}

	public Node getCommentsSideMenuButton() {
		return commentsSideMenuButton;
	}

	/**
	 * While set (Ctrl+Alt held), a click on the primary button in setup fires it directly.
	 */
	public boolean isConnectedOveride() {
		return connectedOveride;
	}

	public void setConnectedOveride(boolean connectedOveride) {
		this.connectedOveride = connectedOveride;
	}

	public void requestFocus() {
		root.requestFocus();
	}

	public ToggleSwitch getReplaySwitch() {
		return replaySwitch;
	}

	public ToggleSwitch getSmartPredictionsSwitchToggle() {
		return smartPredictionsSwitchToggle;
	}

	public ControlSlider getGasControl() {
		return gasControl;
	}

	public ControlSlider getAirflowControl() {
		return airflowControl;
	}

	public ControlSlider getSpeedControl() {
		return speedControl;
	}

	// ============================================================================================
	// Sliding panel and comments
	// ============================================================================================

	/**
	 * The sliding panel is out (shown) while it is not moved to the left.
	 */
	public boolean isSlidingPanelOut() {
		return slidingPanel.getTranslateX() >= 0;
	}

	public Node getSlidingPanel() {
		return slidingPanel;
	}

	public Node getProductionPanel() {
		return productionPanel;
	}

	/**
	 * Slides the panel in when it already shows the given content; otherwise shows that
	 * content, sliding the panel out if needed.
	 */
	public void toggleSlidingPanel(Node panel) {
		boolean out = !(isSlidingPanelOut() && panel.isVisible());
		if (out) {
			for (Node child : slidingPanel.getChildren()) {
				child.setVisible(child == panel);
			}
		}
		slidingPanel.setTranslateX(out ? 0 : -Math.max(1, slidingPanel.getWidth()));
		slidingPanel.setVisible(out);
		slidingPanel.setManaged(out);
	}

	public CommentsSlidingPanel getCommentsSlidingPanel() {
		return commentsSlidingPanel;
	}

	/**
	 * Empties the upcoming comments and counts the roast's comments on the side-menu button.
	 */
	public void initCommentsPanel(RoastingModel roastingModel) {
		upcomingCommentsPanel.getChildren().clear();
		Runnable count = () -> CommentsSlidingPanel.runOnFxThread(() ->
				commentsSideMenuButton.setText(Messages.m_("Comments") + " (" + roastingModel.getComments().size() + ")"));
		count.run();
		roastingModel.addCommentListener(new CommentListener() {
			@Override
			public void commentAdded(RoastingComment comment) {
				count.run();
			}

			@Override
			public void commentUpdated(RoastingComment comment) {
				count.run();
			}

			@Override
			public void commentRemoved(RoastingComment comment) {
				count.run();
			}
		});
	}

	public Pane getUpcomingCommentsPanel() {
		return upcomingCommentsPanel;
	}

	public TextFlow getReferenceText() {
		return referenceText;
	}

	public TextFlow getStatusLabel() {
		return statusLabel;
	}

	// ============================================================================================
	// Status
	// ============================================================================================

	public Pane getChannelStatusPanel() {
		return channelStatusPanel;
	}

	/**
	 * Shows the ambient temperature.
	 */
	public void setSourceStatusValue(Measure ambientTemperature) {
		sourceStatusValueLabel.setText(Messages.m_("Ambient temp.") + " " + format(ambientTemperature));
	}

	private static String format(Measure measure) {
		return String.format("%.1f %s", measure.getAmount(), Messages.m_(measure.getUnit()));
	}

	/**
	 * Shows the latest values of the running roast.
	 */
	public void updateStatusPanels(RoastingModel roastingModel) {
		updateStatusPanels(roastingModel::getCurveModel, roastingModel.getHub());
	}

	/**
	 * Shows the latest live values.
	 */
	public void updateStatusPanels(MeasurementHub measurementHub) {
		updateStatusPanels(measurementHub::getCurveModel, measurementHub);
	}

	/**
	 * Each channel label gets its channel's latest value in the preferred unit, none ("--") while
	 * the channel's source is disconnected. Each control slider gets the latest value of its
	 * control channel and of the channel it controls (e.g. "gasControl" and "gas"). The ambient
	 * temperature is cleared while the hub has none.
	 */
	private void updateStatusPanels(Function<Channel, CurveModel> curves, MeasurementHub measurementHub) {
		if (measurementHub.getAmbientTemperature() == null) {
			sourceStatusValueLabel.setText(null);
		}
		channelStatusLabels.forEach((channel, label) -> {
			Measure measure = measurementHub.isConnected(channel) ? getLatest(curves.apply(channel)) : null;
			if (measure != null) {
				Unit preferred = appModel.getPreferences().getPreferredUnit(measure.getUnit());
				if (preferred != null) {
					measure = measure.toUnit(preferred);
				}
			}
			label.setValue(measure);
		});
		for (ControlSlider control : new ControlSlider[] { gasControl, airflowControl, speedControl }) {
			String measurement = control.getMeasurement();
			if (measurement == null) {
				continue;
			}
			Channel controlChannel = appModel.getChannel(measurement);
			control.processControlValue(controlChannel != null ? getLatest(curves.apply(controlChannel)) : null);
			Channel measuredChannel = appModel.getChannel(measurement.replace("Control", ""));
			if (measuredChannel != null) {
				control.processValue(getLatest(curves.apply(measuredChannel)));
			}
		}
	}

	private static Measure getLatest(CurveModel curve) {
		if (curve == null || curve.getValues().isEmpty()) {
			return null;
		}
		Double value = curve.getValues().get(curve.getValues().lastKey());
		return value != null ? new Measure(value, curve.getUnit()) : null;
	}

	public StringProperty lastSyncedProperty() {
		return lastSyncedLabel.textProperty();
	}

	public void setSyncStatus(StatusDot.Status status) {
		syncStatusDot.setStatus(status);
	}

	/** Turns the sync icon while a sync runs. */
	public Animation getSyncAnimation() {
		return syncAnimation;
	}

	public void setConnected(String text) {
		sourceStatusLabel.setText(text);
		sourceStatusLabel.getStyleClass().remove("source-status--disconnected");
		if (!sourceStatusLabel.getStyleClass().contains("source-status--connected")) {
			sourceStatusLabel.getStyleClass().add("source-status--connected");
		}
	}

	public void setDisconnected() {
		sourceStatusLabel.setText(Messages.m_("No sources connected"));
		sourceStatusLabel.getStyleClass().remove("source-status--connected");
		if (!sourceStatusLabel.getStyleClass().contains("source-status--disconnected")) {
			sourceStatusLabel.getStyleClass().add("source-status--disconnected");
		}
	}

	// ============================================================================================
	// Timers
	// ============================================================================================

	public TimerLabel getTimerLabel() {
		return timerLabel;
	}

	public TimerLabel getSecondaryTimerLabel() {
		return secondaryTimerLabel;
	}

	public TimerLabel getBetweenBatchTimerLabel() {
		return betweenBatchTimerLabel;
	}

	public PercentageLabel getPercentageLabel() {
		return percentageLabel;
	}

	/**
	 * Shown when a between-batch period starts: its comments only are listed.
	 */
	public void showBetweenBatchTimer(long elapsedMs) {
		betweenBatchComments.clear();
		showBetweenBatchComments();
		betweenBatchTimerLabel.setTime(elapsedMs);
		betweenBatchPanel.setVisible(true);
		betweenBatchPanel.setManaged(true);
	}

	public void hideBetweenBatchTimer() {
		betweenBatchPanel.setVisible(false);
		betweenBatchPanel.setManaged(false);
	}

	// ============================================================================================
	// Between batch comments
	// ============================================================================================

	/**
	 * A click on the between-batch log opens the handler's comment popup; it replaces the
	 * handler set before.
	 */
	public void setBetweenBatchChartHandler(PopOverHandler<CommentPopup> handler) {
		if (betweenBatchChartHandler != null) {
			betweenBatchLog.removeEventHandler(MouseEvent.MOUSE_PRESSED, betweenBatchChartHandler);
			betweenBatchLog.removeEventHandler(MouseEvent.MOUSE_RELEASED, betweenBatchChartHandler);
		}
		betweenBatchChartHandler = handler;
		betweenBatchLog.addEventHandler(MouseEvent.MOUSE_PRESSED, handler);
		betweenBatchLog.addEventHandler(MouseEvent.MOUSE_RELEASED, handler);
	}

	public void addBetweenBatchComment(RoastingComment comment) {
		CommentsSlidingPanel.runOnFxThread(() -> {
			betweenBatchComments.put(comment, new Label(CommentsSlidingPanel.toText(comment)));
			showBetweenBatchComments();
		});
	}

	public void updateBetweenBatchComment(RoastingComment comment) {
		CommentsSlidingPanel.runOnFxThread(() -> {
			Label label = betweenBatchComments.get(comment);
			if (label != null) {
				label.setText(CommentsSlidingPanel.toText(comment));
				showBetweenBatchComments();
			}
		});
	}

	public void removeBetweenBatchComment(RoastingComment comment) {
		CommentsSlidingPanel.runOnFxThread(() -> {
			betweenBatchComments.remove(comment);
			showBetweenBatchComments();
		});
	}

	/** The comments in time order. */
	private void showBetweenBatchComments() {
		List<RoastingComment> comments = new ArrayList<>(betweenBatchComments.keySet());
		comments.sort(new RoastingComment.TimeComparator());
		List<Node> labels = new ArrayList<>();
		for (RoastingComment comment : comments) {
			labels.add(betweenBatchComments.get(comment));
		}
		betweenBatchCommentsPanel.getChildren().setAll(labels);
	}
}
