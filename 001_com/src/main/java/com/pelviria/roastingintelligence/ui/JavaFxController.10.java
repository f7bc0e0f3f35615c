package com.pelviria.roastingintelligence.ui;
import com.pelviria.roastingintelligence.ui.components.CommentLabel;
import com.pelviria.roastingintelligence.ui.components.QrCodeRenderer;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.layout.FinishPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.layout.PrintWindowController;
import com.pelviria.util.model.Unit;
import com.sun.javafx.print.PrintHelper;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Observer;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import javafx.beans.binding.Bindings;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.print.PageLayout;
import javafx.print.Paper;
import javafx.print.PrintQuality;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.Scene;
import javafx.scene.control.DialogEvent;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

import javax.swing.SwingUtilities;
import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.MeasurementHub;
import org.pelviria.roastingintelligence.PreferencesStore;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.SwingController;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;
import org.pelviria.roastingintelligence.util.Messages;
import org.ocpsoft.prettytime.PrettyTime;

/**
 * Central JavaFX controller. It receives measurement, roasting, analyzer and settings callbacks
 * and drives the main panel, chart, preferences and printing.
 */
public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener, RoastingAnalyzerListener, SettingsListener, Observer {

    /**
     * On macOS a separate stylesheet is used; printed labels use the same sheet.
     */
    public static final String STYLE_SHEET = SystemUtils.IS_OS_MAC_OSX ? "/main-mac.css" : "/main.css";
    public static final String REFERENCE_CURVE_NAME = "Perfect " + Messages.m_("beanTemperature");

    private final Log log = LogFactory.getLog(JavaFxController.class);
    private final PrettyTime prettyTime = new PrettyTime();

    private final RoastingIntelligenceApp application;

    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final SwingController swingController;
    private final PreferencesStore preferences;
    private final AppModel appModel;
    private MeasurementHub measurementHub;
    /**
     * Volatile, so a model assigned on one thread is seen by the timeline reads on the JavaFX
     * thread.
     */
    private volatile RoastingModel roastingModel;
    private MainPanelController mainPanelController;
    private CurveChart roastingChart;
    private FinishPanel finishPanel;
    private Stage preferencesWindow;
    private Stage printWindow;
    private PrintWindowController printWindowController;

    private void _lambda$printRoastsCustom$46(Roast[] roasts, AppModel model, ActionEvent e) {
        printWindow.hide();
        Printer printer = printWindowController.getSelectedPrinter();
        PrinterJob printerJob = PrinterJob.createPrinterJob(printer);
        // Requires at least one roast. Three roasts give "Roast <idTag of first> + 2".
        String jobName = Messages.m_("Roast") + " " + roasts[0].getLot().getIdTag();
        if (roasts.length > 1) {
            jobName = jobName + " + " + (roasts.length - 1);
        }
        printerJob.getJobSettings().setJobName(jobName);
        printerJob.getJobSettings().setPrintQuality(PrintQuality.HIGH);
        Paper paper = PrintHelper.createPaper("CustomLabel",
                printWindowController.getWidth().doubleValue(),
                printWindowController.getHeight().doubleValue(), JavaFxUtil.toPrintUnit(printWindowController.getUnit()));
        // Zero margins, so the label may use the whole paper as set in the print window.
        PageLayout pageLayout = printer.createPageLayout(paper, printWindowController.getOrientation(), 0, 0, 0, 0);
        printerJob.getJobSettings().setPageLayout(pageLayout);
        log.info(String.format("Printing job %s to %s ", printerJob.getJobSettings().getJobName(), printerJob.getPrinter()));
        List<RoastLabel> labels = new ArrayList<>();
        for (Roast roast : roasts) {
            // The QR code is sized from the print font size. For example, 10pt gives 300 by 300.
            RoastLabel roastLabel = new RoastLabel(RoastLabel.toData(model, roast), new QrCodeRenderer((int) (model.getPreferences().getPrintFontSize() * 30), (int) (model.getPreferences().getPrintFontSize() * 30), .25));
            roastLabel.setPrefWidth(pageLayout.getPrintableWidth());
            roastLabel.setPrefHeight(pageLayout.getPrintableHeight());
            Scene scene = new Scene(roastLabel, pageLayout.getPrintableWidth(), pageLayout.getPrintableHeight());
            scene.getStylesheets().add(JavaFxController.STYLE_SHEET);
            scene.getRoot().setStyle(String.format("-fx-font-size: %spt", model.getPreferences().getPrintFontSize()));
            // Showing and hiding the stage puts the label in a live scene, so CSS and layout are
            // applied before it is printed.
            Stage stage = new Stage();
            stage.setScene(scene);
            stage.show();
            stage.hide();
            labels.add(roastLabel);
        }
        // The selected printer, orientation and page size are stored under these keys.
        preferences.getPreferences().put("PrinterJob.printer", printerJob.getPrinter().getName());
        preferences.getPreferences().put("PrinterJob.orientation", pageLayout.getPageOrientation().name());
        preferences.getPreferences().putDouble("PrintDialog.pageFormat.width", printWindowController.getWidth().doubleValue());
        preferences.getPreferences().putDouble("PrintDialog.pageFormat.height", printWindowController.getHeight().doubleValue());
        printRegions(printerJob, labels.toArray(new Region[labels.size()]));
    }

    private void _lambda$printRoastsCustom$45(AppModel model, Roast[] roasts, ActionEvent e) {
        previewRoast(RoastLabel.toData(model, roasts[0]), model.getPreferences().getPrintFontSize());
    }

    private void _lambda$printRoastsCustom$44(AppModel model, Roast[] roasts, ActionEvent e) {
        printWindow.hide();
        printRoasts(model, roasts);
    }

    /**
     * While a roast is in progress, each shortcut applies only in its phase. The event-marking
     * shortcuts (ctrl1 to ctrl3) do not consume the event.
     */
    private void _lambda$setupKeyboardShortcuts$35(KeyCodeCombination ctrlR, KeyCodeCombination ctrlS, KeyCodeCombination ctrl1, KeyCodeCombination ctrl2, KeyCodeCombination ctrl3, KeyCodeCombination ctrlX, KeyCodeCombination ctrlF, KeyCodeCombination add, KeyCodeCombination arrowUp, KeyCodeCombination subtract, KeyCodeCombination arrowDown, KeyEvent e) {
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
        // Gas shortcuts are checked independently of the block above. Add and subtract work in any
        // phase while the gas control is visible. Arrow keys work only while roasting, so
        // otherwise they stay with the focused control.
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

    private void _lambda$createMenuBar$34(ActionEvent e) {
        application.getHostServices().showDocument("https://help.roaster.example");
    }

    private void _lambda$createMenuBar$33(ActionEvent e) {
        exportFiles();
    }

    private void _lambda$createMenuBar$32(ActionEvent e) {
        // Swing views are opened on the Swing event thread, not the JavaFX thread.
        SwingUtilities.invokeLater(() -> swingController.showKeyboardShortcuts());
    }

    private void _lambda$createMenuBar$30(URI uri, ActionEvent e) {
        application.getHostServices().showDocument(uri.toString());
    }

    private void _lambda$createMenuBar$29(ActionEvent e) {
        SwingUtilities.invokeLater(() -> showMeasurementWindow());
    }

    private void _lambda$createMenuBar$27(ActionEvent e) {
        SwingUtilities.invokeLater(() -> swingController.showRoasts(1));
    }

    private void _lambda$createMenuBar$25(ActionEvent e) {
        SwingUtilities.invokeLater(() -> swingController.showRoasts(0));
    }

    private void _lambda$createMenuBar$23(ActionEvent e) {
        close();
    }

    private void _lambda$createMenuBar$22(ActionEvent e) {
        logout();
    }

    private void _lambda$createMenuBar$21(ActionEvent e) {
        showPreferences(e);
    }

    private void _lambda$createMenuBar$20(ActionEvent e) {
        syncAll();
    }

    private static void _lambda$savePreferences$19(Task syncTask, DialogEvent e) {
        // Cancels the sync task with interruption when the dialog fires this event.
        syncTask.cancel(true);
    }

    private void _lambda$showPreferences$17(ActionEvent ce) {
        preferencesWindow.hide();
    }

    private void _lambda$showPreferences$16(ActionEvent se) {
        savePreferences();
    }

    private void _lambda$showPreferences$15(ActionEvent re) {
        appModel.getHints().clear();
    }

    private void _lambda$createStopHandler$14(ActionEvent e) {
        stopRoasting();
    }

    private void _lambda$createStopHandler$13(ActionEvent e) {
        stopRoasting();
    }

    private void _lambda$startTimeline$12(ActionEvent e) {
        // A sync time of 0 or less is shown as "Never".
        String lastSynced = appModel.getSyncTime() > 0 ? prettyTime.format(new Date(appModel.getSyncTime())) : Messages.m_("Never");
        mainPanelController.lastSyncedProperty().set(Messages.m_("Last synced: {0}", lastSynced));
        Measure ambientTemperature = measurementHub.getAmbientTemperature();
        if (ambientTemperature != null) {
            mainPanelController.setSourceStatusValue(ambientTemperature.toUnit(appModel.getPreferences().getPreferredUnit(Unit.CELSIUS)));
        }
        // While a roast has no end date, the status panels read the roasting model; otherwise they
        // read the live measurement hub.
        if (roastingModel != null && roastingModel.getEndDate() == null) {
            mainPanelController.updateStatusPanels(roastingModel);
        } else {
            mainPanelController.updateStatusPanels(measurementHub);
        }
        if (appModel.getBetweenBatchModel() != null) {
            long betweenBatchTime = measurementHub.getTime() - appModel.getBetweenBatchModel().getStartDate().getTime();
            // Clamped to 0, so a hub time earlier than the batch start never shows as negative.
            mainPanelController.getBetweenBatchTimerLabel().setTime(betweenBatchTime > 0 ? betweenBatchTime : 0);
        }
        if (roastingModel != null) {
            long duration;
            // Once stopped, the elapsed time comes from the finish panel's start and end times
            // instead of the model.
            if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
                duration = finishPanel.getEndTime() - finishPanel.getStartTime();
            } else {
                duration = roastingModel.getDuration();
            }
            mainPanelController.getTimerLabel().setTime(duration);
            // The sidebar is cleared and rebuilt on every tick.
            mainPanelController.getUpcomingCommentsPanel().getChildren().clear();
            Roast reference = appModel.getReferences().get(roastingModel.getRoast().getProfile());
            if (reference != null && roastingModel.getCurves().containsKey("beanTemperature")) {
                Measure currentTemp = roastingModel.getTempAtTime(duration);
                Collection<RoastingComment> comments = reference.getCommentsWithControl();
                // The newest enabled comment strictly before the current time; at most one. The
                // upcoming list uses >=, so a comment exactly at the current time is upcoming,
                // never both.
                List<RoastingComment> passedComments = comments.stream()
                        .filter(c -> appModel.isCommentEnabledInSidebar(c))
                        .filter(c -> c.getTime() < duration)
                        .sorted(Collections.reverseOrder(new RoastingComment.TimeComparator()))
                        .limit(1).collect(Collectors.toList());
                // No sort here: this takes the first N upcoming comments in the order
                // getCommentsWithControl returns them.
                List<RoastingComment> upcomingComments = comments.stream()
                        .filter(c -> appModel.isCommentEnabledInSidebar(c))
                        .filter(c -> c.getTime() >= duration)
                        .limit(appModel.getPreferences().getNumCommentsSidebar())
                        .collect(Collectors.toList());
                Stream.concat(passedComments.stream(), upcomingComments.stream()).forEach(sidebarComment -> {
                    Measure sidebarTemp = Optional.ofNullable(reference.getTempAtTime(sidebarComment.getTime()))
                            .map(m -> m.toUnit(appModel.getPreferences().getUnit(Unit.CELSIUS)))
                            .orElse(null);
                    CommentLabel commentLabel = new CommentLabel(event -> _lambda$startTimeline$6(sidebarTemp, sidebarComment, (ActionEvent) event), JavaFxUtil.ICON_CHECK);
                    // Disabled once a comment exists at that time. After the turning point it is
                    // also disabled while the reference temperature there is still above the
                    // current bean temperature.
                    commentLabel.getEditButton().setDisable(roastingModel.getComment(sidebarComment.getTime()) != null
                            || (roastingModel.getTurningPoint() != null && sidebarTemp != null && currentTemp != null && sidebarTemp.getAmount() > currentTemp.getAmount()));
                    // The button is hidden for start, end, turningPoint and any event ending in
                    // "control" or "Control" after at least one character, such as gasControl.
                    // Free-text comments without an event always show it.
                    commentLabel.getEditButton().setVisible(
                            sidebarComment.getEvent() == null
                            || (!"start".equals(sidebarComment.getEvent()) && !"end".equals(sidebarComment.getEvent()) && !"turningPoint".equals(sidebarComment.getEvent()) && !sidebarComment.getEvent().matches(".+[cC]ontrol")));
                    mainPanelController.getUpcomingCommentsPanel().getChildren().add(commentLabel);
                    commentLabel.init(sidebarComment, sidebarTemp);
                    if ("gasControl".equals(sidebarComment.getEvent())) {
                        // The binding rebuilds the icon whenever the replaying state changes, so
                        // the graphic tracks replay without rebuilding the label.
                        commentLabel.graphicProperty().bind(Bindings.createObjectBinding(() -> {
                            ImageView imageView = new ImageView(state.isReplaying() ? JavaFxUtil.ICON_REPLAY_GREEN : JavaFxUtil.ICON_REPLAY_LIGHTGREY);
                            imageView.setFitWidth(15);
                            imageView.setPreserveRatio(true);
                            return imageView;
                        }, state.replayingProperty()));
                    }
                });
                if (passedComments.isEmpty()) {
                    // Keeps slot 0 reserved for a passed comment, so the upcoming comments always
                    // start at index 1.
                    mainPanelController.getUpcomingCommentsPanel().getChildren().add(0, new CommentLabel());
                }
                // Pads the panel with blank labels up to min(preference, enabled comments). For
                // example, with a preference of 3, 5 enabled comments and 1 upcoming, 2 blanks are
                // added.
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
                        // Arrays.binarySearch requires Defaults.EVENTS_AUTO_MARK to be sorted. An
                        // unsorted array can make an event look absent.
                        if (comment.getEvent() != null && !state.getAutoMarkedEvents().contains(comment.getEvent()) && Arrays.binarySearch(Defaults.EVENTS_AUTO_MARK, comment.getEvent()) >= 0
                                && appModel.isCommentEnabledInChart(comment)
                                && roastingModel.getEventTime(comment.getEvent()) == null) {
                            // After the turning point, marking is triggered by temperature and
                            // stamped at the current time. Before it, marking is triggered by the
                            // reference time, and a clone of the reference comment is added.
                            if (roastingModel.getTurningPoint() != null) {
                                Measure commentTemp;
                                if ((commentTemp = reference.getTempAtTime(comment.getTime())) != null && currentTemp.getAmount() >= commentTemp.getAmount()) {
                                    addAutoComment(new RoastingComment(duration, comment.getEvent(), comment.getText()));
                                }
                            } else if (duration >= comment.getTime()) {
                                addAutoComment(comment.clone());
                            }
                            // The loop stops at the first candidate even when no comment was
                            // added, so later events wait until this one is marked.
                            break;
                        }
                    }
                }

                // A mutable counter is needed because the lambda cannot assign to a local
                // variable.
                AtomicInteger i = new AtomicInteger();
                mainPanelController.getUpcomingCommentsPanel().getChildren().stream().forEach(c -> {
                    // Index 1 is always the first upcoming comment, because index 0 holds either
                    // the last passed comment or the blank label inserted at index 0. Moving
                    // either one shifts the highlight.
                    if (i.getAndIncrement() == 1) {
                        c.getStyleClass().add("current");
                    } else {
                        c.getStyleClass().removeIf(s -> "current".equals(s));
                    }
                });
                mainPanelController.getUpcomingCommentsPanel().setVisible(true);
                mainPanelController.getUpcomingCommentsPanel().setManaged(true);

                if (appModel.getPreferences().isReferenceCommentHistoryHidden()) {
                    Long tpTime = reference.getEventTimes().get("turningPoint");
                    for (RoastingComment comment : reference.getComments()) {
                        // Only free-text or non-standard events are removed. binarySearch requires
                        // Defaults.EVENTS to be sorted.
                        if (comment.getEvent() == null || Arrays.binarySearch(Defaults.EVENTS, comment.getEvent()) < 0) {
                            // With commenting by temperature, a comment past the turning point is
                            // hidden once the current temperature exceeds the reference
                            // temperature at that comment. Otherwise it is hidden once its time
                            // has passed.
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
                    // Development time is measured from first crack. For example, a duration of
                    // 600000 ms and first crack at 480000 ms give 120000 ms.
                    time = duration - firstCrackTime;
                    if (JavaFxApplicationState.Phase.STOPPED.equals(state.getPhase())) {
                        time += finishPanel.getStartTime();
                    }
                    Measure developmentTimeRatio = roastingModel.calcDevelopmentTimeRatio(duration, time);
                    if (developmentTimeRatio != null) {
                        // The ratio amount is a percentage; for example, 22.5 is passed as 0.225.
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
                // The label stays visible for a negative time but keeps its previous text and
                // time.
                if (time != null && time >= 0) {
                    mainPanelController.getSecondaryTimerLabel().setText(text);
                    mainPanelController.getSecondaryTimerLabel().setTime(time);
                }
                // Modulation stages update only for the MODULATION timer, after the secondary
                // timer.
                if (AppModel.TimerType.MODULATION.equals(timerType)) {
                    updateModulationStages();
                }
            }
        }
    }
}
