package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.awt.geom.Rectangle2D;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.GestureEvent;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.TouchEvent;
import javafx.scene.layout.AnchorPane;
import javafx.scene.text.Font;
import javafx.scene.text.Text;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.controlsfx.control.PopOver;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SwingController;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.model.impl.ConverterCurveModel;
import org.pelviria.roastingintelligence.model.impl.MovingAverageCurveModel;
import org.pelviria.roastingintelligence.model.impl.RorCurveModel;
import org.pelviria.roastingintelligence.model.impl.ScalingCurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.CurvesFrame;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.SwingUtil;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.event.ChartChangeEventType;
import org.jfree.chart.fx.ChartViewer;

/**
 * Bridges the application model, measurements and remote sync into the JavaFX main window, and
 * keeps the Swing curves window in step on the Swing thread.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, Observer {

	private final Log log = LogFactory.getLog(JavaFxController.class);

	private final RoastingIntelligenceApp application;
	private final SwingController swingController;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final CsarConnection connection;
	private final SyncService syncService;

	private volatile RoastingModel roastingModel;

	private MainPanelController mainPanelController;
	private CurveChart roastingChart;

	private CurvesFrame curvesFrame;
	private PopOver ticketPopOver;
	private FlickPredictionPanel flickPredictionPanel;

	private class TaskUpdateMonitor extends ProgressMonitor<Collection<WorkerTask>> {
		TaskUpdateMonitor(Stage stage, CompletableFuture<Collection<WorkerTask>> future) {
			super(stage, future);
		}

		@Override
		public void failed() {
			log.error("Error updating tasks", getException());
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error"),
				Messages.m_("Error updating task:") + " " + getException().getMessage());
		}
	}

	/**
	 * With no machine selected this returns an already completed empty set. Listeners are told
	 * only on success, and errors are logged while the future still completes exceptionally.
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
		// The monitor runs on the roasting executor and reports a failure through
		// TaskUpdateMonitor's alert.
		roastingManager.getExecutor().submit(new TaskUpdateMonitor(application.getStage(), syncTasks()));
	}

	private void syncAll() {
		syncData();
		// Does not wait for the task sync to finish.
		syncTasks();
	}

	public void updateFinalValues(Roast roast) {
		// Only synced roasts are accepted. The list refresh is queued on the FX thread, and a
		// persist failure is rethrown unchecked.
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

	public void setRoastingReference(final AppModel appModel, final Roast roast) {
		mainPanelController.getUpcomingCommentsPanel().setVisible(roast != null);
		mainPanelController.getReferenceText().getChildren().clear();
		if (roast != null) {
			for (String line : swingController.createSummary(roast)) {
				// Adds newlines only between summary lines, never before the first one.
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
			// Names must match those rebuilt in removeReference, or the curves cannot be removed.
			String modelName = "Perfect " + Messages.m_(entry.getKey());
			CurveModel model = new StandardCurveModel(modelName, roast.getStartDate(), entry.getValue().getUnit());
			model.getValues().putAll(entry.getValue());
			// Converts to the user's preferred unit only when one is set.
			Unit preferredUnit = appModel.getPreferences().getPreferredUnit(model.getUnit());
			if (preferredUnit != null)
				model = new ConverterCurveModel(model, preferredUnit);
			Channel channel = appModel.getChannel(entry.getKey());
			// Curves are put on the chart only for active channels that are visible on the chart.
			// The curves window still gets every curve.
			if (chart != null && channel != null && channel.isActive() && channel.isVisible(Channel.Visibility.CHART)) {
				chart.putPrimaryCurveModel(model, Color.GRAY);
				if (channel.isRorEnabled()) {
					// The RoR chain is rate of rise, then the configured scaling, then a 4-point
					// moving average.
					CurveModel rorModel = new RorCurveModel(model, appModel.getPreferences().getRorSmoothing());
					rorModel = new ScalingCurveModel(rorModel, appModel.getPreferences().getRor());
					rorModel = new MovingAverageCurveModel(rorModel, 4);
					chart.putSecondaryCurveModel(rorModel, Color.LIGHT_GRAY);
				}
			}
			if (curvesFrame != null) {
				// Effectively final copy for the Swing lambda.
				final CurveModel m = model;
				SwingUtilities.invokeLater(() -> curvesFrame.addCurveModel(m, false));
			}
		}

		if (chart != null) {
			for (RoastingComment comment : roast.getComments()) {
				if (appModel.isCommentEnabledInChart(comment)) {
					// Comments are anchored to the reference bean temperature curve by its model
					// name.
					chart.addComment(comment, Color.GRAY, SwingUtil.COLOR_COMMENTS, "Perfect "
						+ Messages.m_("beanTemperature"));
				}
			}
		}
	}

	public Node createChartPanel() {
		Font fxFont = Font.getDefault();
		// JFreeChart needs an AWT font. The FX size is floored to an int, so 13.33 becomes 13.
		java.awt.Font awtFont = new java.awt.Font(fxFont.getName(), java.awt.Font.PLAIN, (int) Math.floor(fxFont
			.getSize()));
		roastingChart = new CurveChart(2, awtFont);
		roastingChart.setTimeAxisLabel(null);
		// Annotations belong to the previous chart instance, so the cache is reset along with it.
		eventAnnotations.clear();

		ChartViewer roastingChartPanel = new ChartViewer(roastingChart.getJFreeChart());
		roastingChartPanel.setMinSize(300, 300);
		roastingChartPanel.getStyleClass().add("chart-viewer");
		if (JavaFxUtil.isTouchScreenDetected()) {
			roastingChartPanel.addEventFilter(TouchEvent.ANY, (final TouchEvent event) -> _lambda$createChartPanel$113(event));
			roastingChartPanel.addEventFilter(GestureEvent.ANY, (final GestureEvent event) -> _lambda$createChartPanel$114(event));
		}
		MenuItem resetMenuItem = new MenuItem(Messages.m_("Reset axes"));
		resetMenuItem.setAccelerator(new KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN));
		resetMenuItem.setOnAction((final ActionEvent event) -> _lambda$createChartPanel$115(event));
		roastingChartPanel.getContextMenu().getItems().add(resetMenuItem);
		roastingChartPanel.setPadding(new Insets(5));

		// Without flick prediction the bare viewer is returned and flickPredictionPanel stays
		// null.
		if (!isFlickPredictionPossible()) {
			return roastingChartPanel;
		}

		flickPredictionPanel = new FlickPredictionPanel();
		ChangeListener<Number> chartSizeListner = (final ObservableValue<? extends Number> observable, final Number oldValue,
			final Number newValue) -> _lambda$createChartPanel$116(roastingChartPanel, observable, oldValue, newValue);
		// The offsets depend on the chart size and on the message height, so a change in any of
		// them triggers repositioning.
		roastingChartPanel.heightProperty().addListener(chartSizeListner);
		roastingChartPanel.widthProperty().addListener(chartSizeListner);
		flickPredictionPanel.getFlickPredictionMessage().heightProperty().addListener(chartSizeListner);
		// Only GENERAL plot changes reposition the panel. Other event types are ignored.
		roastingChart.getJFreeChart().getXYPlot().addChangeListener(pce -> {
			if (!pce.getType().equals(ChartChangeEventType.GENERAL))
				return;
			setFlickPredictionPanelPosition(roastingChartPanel, flickPredictionPanel);
		});

		// The chart fills the pane. The prediction panel is added later, so it lies on top, pinned
		// to the right, top and bottom.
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

	public void setFlickPredictionPanelPosition(ChartViewer roastingChartPanel,
		FlickPredictionPanel flickPredictionPanel) {
		ChartRenderingInfo renderingInfo = roastingChartPanel.getCanvas().getRenderingInfo();
		// This is null before the first render. The size and plot listeners call this again later.
		if (renderingInfo == null) {
			return;
		}
		Rectangle2D dataArea = renderingInfo.getPlotInfo().getSubplotInfo(0).getDataArea();
		if (dataArea == null) {
			return;
		}
		// Aligns the panel with the plot's right edge. For example, a width of 800 and a maxX of
		// 760 give a 40 px spacer.
		double rightOffset = roastingChartPanel.widthProperty().get() - dataArea.getMaxX();
		// Min, max and pref are all set so the layout cannot stretch or shrink the spacer.
		flickPredictionPanel.getRightPadding().minWidthProperty().set(rightOffset);
		flickPredictionPanel.getRightPadding().maxWidthProperty().set(rightOffset);
		flickPredictionPanel.getRightPadding().prefWidthProperty().set(rightOffset);
		// Centres the message on half the data area's bottom edge. For example, padding 5, maxY
		// 400 and message height 40 give 5 + 200 - 20 = 185.
		double topOffset = roastingChartPanel.getPadding().getTop() + dataArea.getMaxY() / 2.0
			- flickPredictionPanel.getFlickPredictionMessage().getHeight() / 2.0;
		flickPredictionPanel.getTopPadding().minHeightProperty().set(topOffset);
		flickPredictionPanel.getTopPadding().maxHeightProperty().set(topOffset);
		flickPredictionPanel.getTopPadding().prefHeightProperty().set(topOffset);
	}

	private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();

	public void updateChart() {
		if (roastingChart != null) {
			Unit tempUnit = appModel.getPreferences().getPreferredUnit(Unit.CELSIUS);
			// With auto detection, 60 seconds before the start are shown.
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

	public void removeReference(Roast roast) {
		CurveChart chart = roastingChart;
		// Uses the same naming as setRoastingReference. Each curve's plain and "RoR" variants are
		// both removed.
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

	private void updateAnnotation(String event, Long start, Long end, Long referenceTime, String text, Color color) {
		AreaAnnotation annotation = eventAnnotations.get(event);
		if (annotation != null) {
			// Skip redrawing when the bounds are unchanged, since this runs on every update. Start
			// and end must be non-null because they are unboxed here.
			if (annotation.getX1() == start.doubleValue() && annotation.getX2() == end.doubleValue())
				return;
			// Drop the map entry before the chart annotation so a failed re-add below never leaves
			// a stale entry behind.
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

	public void updateModulationStages() {
		Long colorChangeTime = roastingModel.getEventTime("colorChange");
		Long firstCrackTime = roastingModel.getEventTime("firstCrack");
		// Defaults to an empty map so that, without a reference roast, every reference time below
		// is null.
		Map<String, Long> modulationPhases = Collections.emptyMap();
		if (roastingModel.getCurrentReference() != null) {
			modulationPhases = roastingModel.getCurrentReference().getModulationPhases();
		}
		// Drying runs from 0 to colour change, or to first crack if colour change is missing, or
		// to the current duration if neither is known. It is always stored under the "colorChange"
		// key.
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

		// Maillard is drawn only once colour change is known. It ends at first crack, or at the
		// current duration while first crack is still pending.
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

		// Development always runs from first crack to the current duration, so it grows while the
		// roast continues.
		if (firstCrackTime != null) {
			Long referenceTime = modulationPhases.get("development");
			updateAnnotation("end", firstCrackTime, roastingModel.getDuration(), referenceTime, Messages
				.m_("Development"), SwingUtil.COLOR_DEVELOPMENT);
		}
	}

	public void showMeasurementWindow() {
		SwingUtilities.invokeLater(() -> {
			// The frame is created lazily on the Swing thread. The profile switch goes back to the
			// FX thread, and toFront is queued after creation.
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

	public void createSupportTicket(String subject, String description) {
		try {
			File tempZipFile = File.createTempFile("ri.log.", ".zip");
			swingController.packFiles(tempZipFile);
			URL ticketUrl = connection.createSupportTicket(subject, description, tempZipFile);
			if (ticketUrl != null) {
				log.info(String.format("Support ticket created: %s", ticketUrl));
				String ticketId = "?";
				// Takes the trailing digit segment, so a URL ending in "/4711" yields "4711".
				// Otherwise the ID stays "?".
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
				// Inputs are cleared only on success, so a failed attempt keeps the user's text.
				JavaFxUtil.newRecursiveChildrenStream((Parent) ticketPopOver.getContentNode())
					.filter(e -> e instanceof TextInputControl).forEach(e -> ((TextInputControl) e).setText(null));
				ticketPopOver.hide();
				return;
			}
		} catch (Exception ex) {
			log.error("Error creating support ticket", ex);
		}
		// Reached on a null URL or any exception. Both cases hide the popover and report a
		// critical message.
		ticketPopOver.hide();
		publishMessage(
			MessageListener.MessageType.CRITICAL,
			Messages
				.m_("The support ticket could not be created!\nPlease try again or contact us directly\nby sending an email to support@pelviria.com."));
	}

	@Override
	public void update(java.util.Observable o, Object arg) {
		// Only List updates from AppModel refresh the production panel, and that refresh is done
		// on the FX thread.
		if (o instanceof AppModel && arg instanceof List<?>) {
			Platform.runLater(() -> {
				mainPanelController.populateProductionPanel((Collection) arg);
			});
		}
	}

}
