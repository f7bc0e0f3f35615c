package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Observer;
import java.util.Optional;
import java.util.concurrent.Executors;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.Region;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javax.ws.rs.NotAuthorizedException;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.lang3.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.ui.chart.AreaAnnotation;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.RoastFilters;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener,
		RoastingListener, RoastingAnalyzerListener, SettingsListener, Observer {
	/**
	 * macOS gets its own stylesheet. Every other system uses the default one.
	 */
	public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";
	private final Log log = LogFactory.getLog(JavaFxController.class);
	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final SwingController swingController;
	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final CsarConnection connection;
	private final SyncService syncService;
	private MeasurementHub measurementHub;
	private volatile RoastingModel roastingModel;
	private MainPanelController mainPanelController;
	private CurveChart roastingChart;
	private final Map<String, AreaAnnotation> eventAnnotations = new HashMap<>();
	private Runnable shutdownHook;
	private FinishPanel finishPanel;
	
	private void finishBetweenBatchModel() {
		if (appModel.getBetweenBatchModel() != null) {
			// The model is detached from the hub before its log is stored, so no new measurements
			// arrive while it is being written.
			measurementHub.removeModel(appModel.getBetweenBatchModel());
			
			if (appModel.getBetweenBatchLog() != null) {
				roastingManager.updateBetweenBatchLog(appModel.getBetweenBatchLog(), appModel.getBetweenBatchModel());
			}
			
			appModel.setBetweenBatchModel(null);
		}
	}
	
	private void syncBetweenBatchModel() {
		for (Channel channel: roastingModel.getChannels()) {
			CurveModel roastCurve = roastingModel.getCurveModel(channel).getRootModel();
			CurveModel betweenBatchCurve = appModel.getBetweenBatchModel().getCurveModel(channel).getRootModel();
			
			// A channel with no between-batch samples is left alone.
			if(betweenBatchCurve.getValues().isEmpty()) {
				continue;
			} else if(roastCurve.getValues().lastKey() >= betweenBatchCurve.getValues().firstKey()) { // copy the tail end of the roast curve
				// The two curves overlap here, so the roast's samples from one second past its
				// effective end are copied into the between-batch curve. For example, an effective
				// end of 600000 ms copies keys from 601000 onward.
				betweenBatchCurve.getValues().putAll(roastCurve.tailCurve(roastingModel.getEffectiveEndDate().getTime() + 1000));
			} else { // remove the values up to the effective end of the roast
				// No overlap, so between-batch samples at or before the roast's effective end are
				// dropped. This leaves only the time after the roast.
				Iterator<Long> it = betweenBatchCurve.getValues().keySet().iterator();
				
				while(it.hasNext()) {
					if(it.next() <= roastingModel.getEffectiveEndDate().getTime()) {
						it.remove();
					}
				}
			}
		}
	}

	@Override
	public void stopRoasting() {
		assert Platform.isFxApplicationThread();
		suspendRoasting();
		roastingManager.stopRoasting(roastingModel);
		// The between-batch curve starts one second after the roast end, so it never shares the
		// final roast sample. An end of 600000 ms gives a start of 601000.
		initBetweenBatchModel(new Date(roastingModel.getEndDate().getTime() + 1000)); // store values directly behind roast end in optional betweenBatchCurve
		switchToFinishPanel();
	}
	
	@Override
	public void finishRoasting() {
		assert Platform.isFxApplicationThread();
		Double maxStartWeight = roastingModel.getMaxStartWeight();
		double start = finishPanel.getStartWeight().doubleValue();
		double end = finishPanel.getEndWeight().doubleValue();
 
		// The weight checks run before anything is written to the model, so a rejected input
		// leaves the roast as it was.
		if (start < 0) {
			JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("Start weight is negative!"));
			return;
		}
		
		if (end < 0) {
			JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Error"), Messages.m_("End weight is negative!"));
			return;
		}
		
		// A null capacity means no upper limit is checked.
		if (maxStartWeight != null && start > maxStartWeight) {
			JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("Start weight is larger than the machine's capacity!"));
			return;
		}
		
		// Equal start and end weights are accepted. Only a gain in weight is rejected.
		if (start < end) {
			JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Error"),
					Messages.m_("End weight is greater than start weight!"));
			return;
		}
		
		Roast roast = roastingModel.getRoast();
		// The end offset is the panel's end time minus the recorded duration. A duration of 720000
		// with a panel end of 700000 gives -20000.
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
					
					// One confirmation covers all curves, so the loop stops at the first curve
					// that extends past the duration.
					break;
				}
			}
		}
		
		// A size difference means at least one comment falls outside the adjusted time range.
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
		
		if (roastValue1Amount != null) {
			Measure roastValue = new Measure(roastValue1Amount.doubleValue(), finishPanel.getRoastValue1Unit());
			
			roast.getMeasures().put("roastValue", roastValue);
		}
		
		Number roastValue2Amount = finishPanel.getRoastValue2();
		
		if (roastValue2Amount != null) {
			Measure roastValue2 = new Measure(roastValue2Amount.doubleValue(), finishPanel.getRoastValue2Unit());
			
			roast.getMeasures().put("roastValue2", roastValue2);
		}
		
		roastingManager.finalizeRoasting(roastingModel, finishPanel.getEndWeight().doubleValue(), finishPanel.getNotes());
		
		syncService.uploadRoasts();
		
		// update available weights
		for(LotTransaction transaction : roastingModel.getRoast().getLot().getSources()) {
			Lot sourceLot = appModel.getLots().get(transaction.getLot());
			
			if(sourceLot != null) {
				// The transaction weight is converted to the lot's unit before it is subtracted,
				// so mixed units still reduce the stock correctly. Source lots not present in the
				// model are skipped.
				sourceLot.setWeight(sourceLot.getWeight().subtract(transaction.getWeight().toUnit(sourceLot.getWeight().getUnit())));
			}
		}
		
		// change selection in schedule
		if (appModel.getCurrentScheduleId() != null) {
			// Deferred with runLater, so the selection runs after this method has repopulated the
			// production list below. It picks the first scheduled entry, if there is one.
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
		
		// This runs after finalizing, so it sees the roast's final effective end date.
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
		
		// A null result is treated the same as no pending files.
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
		// The roast and pending-upload checks come first. Only after those does the logout
		// confirmation appear.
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
		
		// This alert keeps its default buttons, so OK means confirmation. Cancel or closing the
		// dialog aborts the logout.
		if (result.get() != ButtonType.OK) {
			return;
		}
		
		// Credentials, selections and cached data are cleared before shutdown starts, so the
		// stored state does not carry them into the next login.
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
				// Consuming the close request keeps the window open when the user declines. A null
				// event comes from the programmatic close.
				e.consume();
			}

			return;
		}
		
		startShutdown();
	}

	@Override
	public void close() {
		// Dialogs must be shown on the FX thread, so the close is deferred there. This lets the
		// method be called from any thread.
		Platform.runLater(() -> close(null));
	}

	public synchronized void startShutdown() {
		ProgressBar progressBar = new ProgressBar();
		// A negative progress value makes the bar indeterminate.
		progressBar.setProgress(-1);
		
		Alert alert = new Alert(Alert.AlertType.NONE);
		alert.setResizable(false);
		alert.setHeaderText(Messages.m_("Shutting down ..."));
		alert.getDialogPane().getStylesheets().add(STYLE_SHEET);
		alert.getDialogPane().setContent(progressBar);
		
		Stage stage = (Stage) alert.getDialogPane().getScene().getWindow();
		JavaFxUtil.setIcons(stage);

		// Shutdown runs off the FX thread so the progress dialog stays responsive. The finally
		// block always closes the dialog and exits JavaFX, even when shutdown fails.
		Task<Void> shutdownTask = new Task<Void>() {
			@Override
			protected Void call() throws Exception {
				try {
					shutdown();
				} catch (Exception ex) {
					log.error("Error shutting down", ex);
				} finally {
					alert.close();
					Platform.exit();
				}
				
				return null;
			}
		};
		
		Platform.runLater(() -> JavaFxUtil.center(application.getStage(), alert).show());
		
		Executors.newSingleThreadExecutor().submit(shutdownTask);
	}
	
	protected synchronized void shutdown() throws Exception {
		// Controller-dependent teardown only happens once the main panel exists. Before that, only
		// the connection and the hook are handled.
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

		// A failure closing the connection is logged rather than thrown, so the shutdown hook
		// still runs.
		try {
			connection.close();
		} catch (Exception ex) {
			log.error("Error closing connection", ex);
		}

		// The hook runs last, after all listeners, measurements and sync have stopped.
		if (shutdownHook != null) {
			shutdownHook.run();
		}
	}

	@Override
	public void publishMessage(final MessageListener.MessageType type, final String message) {
		// The message is shown on the FX thread, so listeners may publish from any thread.
		Platform.runLater(() -> {
			switch (type) {
			case FATAL:
				JavaFxUtil.showAlert(AlertType.ERROR, application.getStage(), Messages.m_("Fatal error"), message);
				// A fatal message goes through the normal close path, including the unsaved-roast
				// and pending-upload confirmations.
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
		// The path is absolute, so resolving it replaces any path in the base URI.
		String uri = appModel.getUri().resolve(String.format("/r/roast/%s", roast.getLot().getId())).toString();
		RoastingIntelligenceApp.showDocument(uri);
	}

	public void addRoastingComment(final RoastingComment comment) {
		assert Platform.isFxApplicationThread();
		roastingChart.addComment(comment, "beanTemperature");
	}

	public void updateRoastingComment(final RoastingComment comment) {
		assert Platform.isFxApplicationThread();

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
	
	private void syncData() {
		// Syncing needs a selected machine. Without one, the machine preferences open instead.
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
				
				// Cancelling the dialog interrupts this thread. The flag is checked between the
				// blocking steps so the remaining steps are skipped.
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
				// instead of the generic sync error.
				if (ExceptionUtils.indexOfThrowable(getException(), NotAuthorizedException.class) >= 0) {
					publishMessage(MessageListener.MessageType.ERROR, Messages.PASSWORD_FORGOTTEN_MESSAGE);
				} else {
					publishMessage(MessageListener.MessageType.ERROR, Messages.m_("Error syncing data!"));
				}
			}
		};
		
		// Closing the dialog, including with its Cancel button, cancels the task with
		// interruption.
		alert.setOnCloseRequest(e -> {
			syncTask.cancel(true);
		});
		
		JavaFxUtil.center(application.getStage(), alert).show();
		
		Executors.newSingleThreadExecutor().execute(syncTask);
	}
}
