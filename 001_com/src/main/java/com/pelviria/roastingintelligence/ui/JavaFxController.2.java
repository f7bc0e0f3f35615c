package com.pelviria.roastingintelligence.ui;

import com.pelviria.roastingintelligence.ui.layout.PreferencesWindowController;
import com.pelviria.util.model.Unit;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.URI;
import java.net.UnknownHostException;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observer;
import java.util.Set;
import java.util.concurrent.CancellationException;
import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.SyncService;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.SwingUtil;

/**
 * Connects the JavaFX window to the application model and roasting manager. It validates and
 * applies the preferences dialog, builds the menu bar and installs the global keyboard shortcuts.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener,
		RoastingListener, RoastingAnalyzerListener, SettingsListener, Observer {

	public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";

	private final Log log = LogFactory.getLog(JavaFxController.class);

	private final RoastingIntelligenceApp application;
	private final JavaFxApplicationState state = new JavaFxApplicationState();
	private final PreferencesStore preferences;
	private final AppModel appModel;
	private final RoastingManager roastingManager;
	private final SyncService syncService;

	private Stage preferencesWindow;
	private PreferencesWindowController preferencesController;

	/**
	 * Checks run in a fixed order: axis ranges, gas reset delay, duplicate channels, source setup,
	 * then machine selection. The first failure shows an error and returns, leaving the
	 * preferences window open.
	 */
	private void savePreferences() {
		int minTemp = preferencesController.getChartYAxisMin();
		int maxTemp = preferencesController.getChartYAxisMax();
		// Equal minimum and maximum are rejected as well.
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

		// Only an upper limit of 600 seconds is enforced here.
		if (preferencesController.getResetGasThreshold() > 600) {
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error saving preferences"), Messages.m_("The maximum delay to reset the gas setting is 10 minutes (600 seconds)!"));
			return;
		}

		Machine selectedMachine = appModel.getSelectedMachine();

		try {
			Set<Integer> hashCodes = new HashSet<Integer>();
			for (Channel channel : preferencesController.getChannels()) {
				// Channels without a source factory are ignored here and in the second loop, so
				// they are never checked for duplicates and never configured.
				if (channel.getSourceFactory() == null) {
					continue;
				}
				MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
				if (sourceFactory.getChannelCount() == 0) { // Skip sources without channels
					continue;
				}
				// Each channel is keyed by its index together with its source factory class. For
				// index 2 and a class hash h, the key is 31 * (31 * 1 + 2) + h = 1023 + h. A key
				// seen twice is reported as a duplicate.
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
			// This second pass only starts after every channel has passed the duplicate check, so
			// no source is set up when any duplicate exists.
			for (Channel channel : preferencesController.getChannels()) {

				if (channel.getSourceFactory() == null)
					continue;

				MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());

				Channel previousChannel = appModel.getChannel(channel.getName());
				boolean isConfigurationChanged = isRestartRequired(channel, previousChannel);
				if (isConfigurationChanged) {
					// The restart flag is set before setup is attempted. On a setup error the
					// method returns with the flag already set.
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
				// Keyed by simple class name, so channels sharing one factory write one entry,
				// with the position of the first such channel.
				sourceConfigurations.put(sourceFactory.getClass().getSimpleName(), parameters);

			}
			// Source configurations are stored before the machine check below. A missing machine
			// therefore still leaves them applied.
			appModel.getPreferences().setSourceConfigurations(sourceConfigurations);

			if (preferencesController.getMachine() == null) {
				JavaFxUtil.showAlert(Alert.AlertType.ERROR, application.getStage(), Messages.m_("Error saving preferences"), Messages.m_("Please select a machine!"));
				return;
			}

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

				Task<Void> syncTask = new Task<Void>() {
					@Override
					protected Void call() throws Exception {
						syncService.uploadRoastsBlocking();
						syncService.syncDataBlocking();
						return null;
					}

					@Override
					protected void done() {
						// done() is called on the worker thread, unlike succeeded, cancelled and
						// failed. Closing the alert has to be posted to the FX thread, and it also
						// releases showAndWait below.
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
							// get() rethrows the task's failure, wrapped in an ExecutionException,
							// so the branches below can tell cancellation from a sync error.
							this.get();
							log.info("Sync done");
					    } catch (CancellationException ex) {
							log.info("Cancelled syncing data");
					    } catch (Exception ex) {
							appModel.setSelectedMachine(oldMachine);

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

				// Closing the progress dialog, including with its Cancel button, cancels the task.
				// Task.cancel() interrupts the blocking upload or sync.
				alert.setOnCloseRequest(e -> {
					if (syncTask.isRunning()) {
						syncTask.cancel();
					}
				});

				this.roastingManager.getExecutor().execute(syncTask);
				// Blocks here until the alert closes, which happens when the task ends or is
				// cancelled.
				JavaFxUtil.center(JavaFxController.this.preferencesWindow, alert).showAndWait();
			} else {
				// When the machine is unchanged, no sync is needed and everything is applied right
				// away on this thread.
				updateAppModel();
				closePreferences(appModel.isRestartRequired());
			}

		} catch (final Exception ex) {
			// Any unexpected error restores the machine that was selected when saving began.
			appModel.setSelectedMachine(selectedMachine);

			log.error("Error saving preferences", ex);
			JavaFxUtil.showAlert(Alert.AlertType.ERROR, this.application.getStage(), Messages.m_("Error"), Messages.m_("Error saving preferences") + ": " + ex.getLocalizedMessage());
		}
	}

	private void updateAppModel() {

		// AppModel contains Preferences from server, preferencesController contains user specified values.
		// Apply them together here.

		com.pelviria.roastingintelligence.Preferences jsonPreferences = this.appModel.getPreferences();

		// While a roast is running only the chart axis settings below are applied. All other
		// preferences keep their current values.
		if (!JavaFxApplicationState.Phase.ROASTING.equals(this.state.getPhase())) {
			// avoid changing or affecting anything while roasting
			if (!preferencesController.getTemperatureUnit().equals(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS))) {
				// Resets the sync time when the chosen temperature unit differs from the stored
				// one, which defaults to Celsius.
				appModel.setSyncTime(0l);
			}
			jsonPreferences.setLocale(this.preferencesController.getLocale());
			if (this.preferencesController.getLocale() != null) {
				// The locale is also kept in the local preferences store. A null locale removes
				// the stored entry.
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
			// Each pre-fill flag is true only if its key is in the selected set.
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

		// Axis limits apply in every phase. savePreferences has already checked that each minimum
		// is below its maximum.
		jsonPreferences.setTime(this.preferencesController.getChartXAxis());
		jsonPreferences.setMinTemp(this.preferencesController.getChartYAxisMin());
		jsonPreferences.setMaxTemp(this.preferencesController.getChartYAxisMax());
		jsonPreferences.setMinRiseRate(this.preferencesController.getChartRorMin());
		jsonPreferences.setMaxRiseRate(this.preferencesController.getChartRorMax());

		try {
			// Both files go to the outbox. A write error is only logged, and the in-memory
			// preferences stay applied.
			JsonWriter jsonWriter = new JsonWriter(this.appModel.getVersion());
			File preferencesFile = new File(this.appModel.getOutboxDirectory(), "preferences.json");
			jsonWriter.write(new FileWriter(preferencesFile, Defaults.CHARSET), this.appModel.getPreferences());
			File machineFile = new File(this.appModel.getOutboxDirectory(), "machine.json");
			jsonWriter.writeMachinePreferences(new FileWriter(machineFile, Defaults.CHARSET), this.appModel.getPreferences());
		} catch (IOException ex) {
			this.log.error("Error storing preferences in outbox", ex);
		}
	}

	private void closePreferences(boolean restartRequired) {
		// Must run on the FX thread. It is called from the task's succeeded() or directly from
		// savePreferences.
		assert Platform.isFxApplicationThread();

		if (restartRequired) {
			// On the restart path no settings-changed event is fired; the timeline stops and the
			// application closes after the notice.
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

	private MenuBar createMenuBar() {
		final MenuBar menuBar = new MenuBar();

		final Menu menuAccount = new Menu(Messages.m_("_Account"));

		// Manual sync is disabled while a roast is in progress. Measurement values, by contrast,
		// are enabled only during a roast.
		addMenuItem(menuAccount, Messages.m_("_Synchronize"), "SHORTCUT+D", (e) -> {
			this.roastingManager.syncAsync(false);
		}).disableProperty().bind(this.state.roastInProgressProperty());

		addMenuItem(menuAccount, Messages.m_("_Preferences"), "SHORTCUT+P", (e) -> {
			JavaFxController.this.preferencesWindow.show();
			JavaFxUtil.center(this.preferencesWindow, null);
		});
		addMenuItem(menuAccount, Messages.m_("_Logout"), null, (e) -> {
			logout();
		});
		// The Exit item is added only when the OS is not macOS.
		if (!SystemUtils.IS_OS_MAC) {
			addMenuItem(menuAccount, Messages.m_("_Exit"), null, (e) -> {
				close();
				Platform.exit();
			});
		}
		menuBar.getMenus().addAll(menuAccount);

		final Menu menuRoast = new Menu(Messages.m_("_Roast"));
		addMenuItem(menuRoast, Messages.m_("Completed roasts"), "SHORTCUT+C", (e) -> {
			showCompletedRoastings();
		});
		addMenuItem(menuRoast, Messages.m_("Scheduled roasts"), "SHORTCUT+U", (e) -> {
			showScheduledRoastings();
		});
		menuRoast.getItems().add(new SeparatorMenuItem());
		addMenuItem(menuRoast, Messages.m_("Measurement values"), null, (e) -> {
			showMeasurementValues();
		}).disableProperty().bind(this.state.roastInProgressProperty().not());
		menuBar.getMenus().addAll(menuRoast);

		// Links need host services to open a browser, so the menu is left out without them.
		// LINK_URLS and LINK_LABELS are read by the same index and must stay the same length. Each
		// URL is resolved against the app model's URI.
		if (application.getHostServices() != null) {
			final Menu menuLinks = new Menu(Messages.m_("_Links"));
			for (int i = 0; i < SwingUtil.LINK_URLS.length; i++) {
				URI uri = this.appModel.getUri().resolve(SwingUtil.LINK_URLS[i]);
				addMenuItem(menuLinks, SwingUtil.LINK_LABELS[i], null, (e) -> {
					this.application.getHostServices().showDocument(uri.toString());
				});
			}
			menuBar.getMenus().add(menuLinks);
		}

		final Menu menuHelp = new Menu(Messages.m_("_Help"));
		addMenuItem(menuHelp, Messages.m_("Keyboard shortcuts"), null, (e) -> {
			showKeyboadShortcuts();
		});
		addMenuItem(menuHelp, Messages.m_("Export log files"), "SHORTCUT+L", (e) -> this.roastingManager.exportLogFiles());
		addMenuItem(menuHelp, Messages.m_("Online help"), "SHORTCUT+H", (e) -> {
			showOnlineHelp();
		});
		menuBar.getMenus().add(menuHelp);

		return menuBar;
	}

	private void setupKeyboardShortcuts(Scene scene) {
		final KeyCodeCombination ctrlS = new KeyCodeCombination(KeyCode.S, KeyCombination.SHORTCUT_DOWN);
		final KeyCodeCombination ctrlF = new KeyCodeCombination(KeyCode.F, KeyCombination.SHORTCUT_DOWN);
		final KeyCodeCombination ctrlX = new KeyCodeCombination(KeyCode.X, KeyCombination.SHORTCUT_DOWN);
		final KeyCodeCombination ctrlR = new KeyCodeCombination(KeyCode.R, KeyCombination.SHORTCUT_DOWN);
		final KeyCodeCombination ctrl1 = new KeyCodeCombination(KeyCode.DIGIT1, KeyCombination.SHORTCUT_DOWN);
		final KeyCodeCombination ctrl2 = new KeyCodeCombination(KeyCode.DIGIT2, KeyCombination.SHORTCUT_DOWN);
		final KeyCodeCombination ctrl3 = new KeyCodeCombination(KeyCode.DIGIT3, KeyCombination.SHORTCUT_DOWN);
		// With no modifiers given, these match only when no modifier key is held down.
		final KeyCodeCombination arrowUp = new KeyCodeCombination(KeyCode.UP);
		final KeyCodeCombination arrowDown = new KeyCodeCombination(KeyCode.DOWN);
		final KeyCodeCombination add = new KeyCodeCombination(KeyCode.ADD);
		final KeyCodeCombination subtract = new KeyCodeCombination(KeyCode.SUBTRACT);

		// An event filter sees keys before the focused control does. Consuming the event stops the
		// control from getting it, so arrow keys and +/- change the gas instead of moving within
		// controls.
		scene.addEventFilter(KeyEvent.KEY_PRESSED, (e) -> {

			if (ctrlR.match(e)) {
				this.roastingManager.toggleConnection();
				e.consume();
			} else if (ctrlS.match(e)) {
				this.roastingManager.startStopRoasting();
				e.consume();
			} else if (ctrl1.match(e)) {
				this.roastingManager.markEvent(this.appModel.mapToRoastEvent(0, 1), true, false);
				e.consume();
			} else if (ctrl2.match(e)) {
				this.roastingManager.markEvent(this.appModel.mapToRoastEvent(2, 1), true, false);
				e.consume();
			} else if (ctrl3.match(e)) {
				this.roastingManager.markEvent(this.appModel.mapToRoastEvent(4, 1), true, false);
				e.consume();
			} else if (ctrlX.match(e)) {
				this.roastingManager.markLastEventUndone();
				e.consume();
			} else if (ctrlF.match(e)) {
				this.roastingManager.showChartFullscreen(true);
				e.consume();
			} else if (add.match(e) || arrowUp.match(e)) {
				this.roastingManager.gasUp();
				e.consume();
			} else if (subtract.match(e) || arrowDown.match(e)) {
				this.roastingManager.gasDown();
				e.consume();
			}
		});
	}

}
