package com.pelviria.roastingintelligence.ui;
import static com.pelviria.roastingintelligence.ui.JavaFxUtil.showAlert;
import static org.pelviria.roastingintelligence.util.Messages.m_;

import com.pelviria.roastingintelligence.ui.components.ButtonBarWindow;
import com.pelviria.roastingintelligence.ui.components.ProductionEditor;
import com.pelviria.roastingintelligence.ui.components.ProductionErrorLabel;
import com.pelviria.roastingintelligence.ui.components.ProductionLabel;
import com.pelviria.roastingintelligence.ui.components.RoastInfoPanel;
import com.pelviria.roastingintelligence.ui.layout.MainPanelController;
import com.pelviria.roastingintelligence.ui.util.ProgressMonitor;
import com.pelviria.roastingintelligence.ui.util.ProgressTask;
import com.pelviria.roastingintelligence.ui.util.Svgs;
import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Observer;
import java.util.concurrent.CompletableFuture;

import javafx.animation.Animation;
import javafx.animation.KeyFrame;
import javafx.animation.SequentialTransition;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.input.TouchEvent;
import javafx.stage.Stage;
import javafx.util.Duration;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.ApplicationController;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;

public class JavaFxController implements ApplicationController, MeasurementListener, CsarDataListener, RoastingListener,
                                         RoastingAnalyzerListener, SettingsListener, Observer {
    private final Log log = LogFactory.getLog(JavaFxController.class);
    private final RoastingIntelligenceApp application;
    private final JavaFxApplicationState state = new JavaFxApplicationState();
    private final AppModel appModel;
    private final RoastingManager roastingManager;
    private final CsarConnection connection;
    /**
     * Volatile, so a replaced model is seen by every thread that reads it.
     */
    private volatile RoastingModel roastingModel;
    private MainPanelController mainPanelController;
    private final ProductionEditor productionEditor = new ProductionEditor();
    private ButtonBarWindow roastInfoWindow;
    private final RoastInfoPanel roastInfoPanel = new RoastInfoPanel();

    /**
     * Disables the clicked control first, so each comment button can add its comment only once.
     */
    private void addCommentAtTemperature(Measure commentTemp, RoastingComment comment, ActionEvent e) {
        ((Node)e.getSource()).setDisable(true);
        // Temperature-based placement is only tried once a turning point exists. Before that, or
        // without a temperature, the comment keeps its own time.
        if (roastingModel.getTurningPoint() != null && commentTemp != null) {
            Long timeForTemp = roastingModel.getTimeForTemp(comment.getTime(), commentTemp.getAmount());
            // If no time is found for the temperature, this falls through and adds a clone at the
            // comment's own time.
            if (timeForTemp != null) {
                roastingModel.addComment(new RoastingComment(timeForTemp, comment.getEvent(), comment.getText()));
                return;
            }
        }
        // A clone is added so the template comment is not placed into the model itself.
        roastingModel.addComment(comment.clone());
    }

    /**
     * Requires a second click during a short countdown before the delegate handler is run.
     */
    private class ConfirmStopHandler implements EventHandler<ActionEvent> {
        private final EventHandler<ActionEvent> delegate;
        private Animation animation;
        private String text;
        private Date stopDate;

        ConfirmStopHandler(EventHandler<ActionEvent> delegate) {
            this.delegate = delegate;
        }

        /**
         * This does nothing unless a countdown is running, so it is harmless to call twice, for
         * example from the final keyframe and from a confirming click.
         */
        public void reset(Button button) {
            if (animation != null) {
                animation.stop();
                animation = null;
                button.setText(text);
                button.setStyle(null);
            }
        }

        @Override
        public void handle(ActionEvent e) {
            Button button = (Button)e.getSource();
            if (animation == null) {
                // The end date is captured on the first click, so the roast ends when stop was
                // first pressed and the confirmation delay of up to about three seconds is not
                // counted.
                stopDate = roastingModel.getCurrentEndDate();

                // The original label is kept so reset can restore it after the countdown text has
                // replaced it.
                text = button.getText();
                button.setStyle("-fx-text-fill: -fx-color-white; -fx-background-color: -fx-color-warning;");
                // The countdown shows 3 after 1 ms, then 2 and 1 at one-second steps, and resets
                // one second later. A second click must therefore come within about three seconds,
                // or the handler starts over.
                animation = new SequentialTransition(
                                                        new Timeline(
                                                                         new KeyFrame(Duration.ONE,
                                                                                         evt -> button
                                                                                                   .setText(
                                                                                                               m_("Confirm in {0}",
                                                                                                                     3)))
                                                        ),
                                                        new Timeline(
                                                                        new KeyFrame(Duration.seconds(1), evt -> button
                                                                                                                   .setText(
                                                                                                                               m_("Confirm in {0}",
                                                                                                                                     2)))
                                                        ),
                                                        new Timeline(
                                                                        new KeyFrame(Duration.seconds(1), evt -> button
                                                                                                                   .setText(
                                                                                                                               m_("Confirm in {0}",
                                                                                                                                     1)))
                                                        ),
                                                        new Timeline(
                                                                        new KeyFrame(Duration.seconds(1),
                                                                                        evt -> reset(button))
                                                        )
                );
                animation.play();
            }
            else {
                // The button is reset before the delegate runs, so its label and style are
                // restored even if the delegate changes the scene.
                reset(button);
                // This applies the end date captured on the first click, not the time of the
                // confirming click.
                roastingModel.setEndDate(stopDate);
                delegate.handle(e);
            }
        }
    }

    private class TouchScreenDetector implements EventHandler<TouchEvent> {
        private final Scene scene;

        TouchScreenDetector(Scene scene) {
            this.scene = scene;
        }

        @Override
        public void handle(TouchEvent e) {
            JavaFxUtil.setTouchScreenDetected(true);
            // The filter removes itself after the first touch, so the flag is set once and later
            // touches skip this handler.
            scene.removeEventFilter(TouchEvent.ANY, this);
        }
    }

    public class ProductionListCell extends ListCell<Object> {
        private final ProductionLabel productionLabel = new ProductionLabel();

        ProductionListCell() {
            // A preferred width of 0 lets the list decide the cell width instead of the label's
            // content.
            setPrefWidth(0);

            // Text wraps only in the selected row.
            productionLabel.wrapTextProperty().bind(selectedProperty());
            // While the editor is open, every row is disabled except the one whose label currently
            // hosts the editor.
            disableProperty().bind(productionEditor.visibleProperty().and(productionLabel.getUpdatePanel().centerProperty().isNull()));
        }

        /**
         * The outer controller update runs on the calling thread. Label, list and info-panel
         * updates are queued to the FX thread with runLater.
         */
        private void updateFinalValues(Roast roast) {
            JavaFxController.this.updateFinalValues(roast);
            Platform.runLater(() -> {
                productionLabel.updateRoastData(roast);
                cancelEditing();
                mainPanelController.getProductionList().refresh();
                updateRoastInfo(roast);
            });
        }

        private void updateRoastInfo(Roast roast) {
            // When the window is showing, it is refreshed only if it displays the same lot id tag.
            // Otherwise it is sent to the back.
            if (roastInfoWindow.isShowing()) {
                if (roast.getLot().getIdTag().equals(roastInfoPanel.getIdTag())) {
                    showRoastInfo(roast);
                } else {
                    Platform.runLater(() -> roastInfoWindow.toBack());
                }
            }
        }

        private void startEditing(Roast roast) {
            // Roasts that are not yet synced cannot be edited.
            if (!roast.isSynced()) {
                return;
            }
            // Only one batch may have unsaved edits. Instead of switching, this scrolls to the
            // dirty batch and prompts the user there.
            if (productionEditor.isDirty()) {
                mainPanelController.getProductionList().scrollTo(productionEditor.getRoast());
                productionEditor.getUpdateLabel().setText(m_("Discard or save changes to close the batch!"));
            } else {
                productionLabel.getStyleClass().add("production-label--editing");
                productionLabel.getUpdatePanel().setCenter(productionEditor);
                productionEditor.startEditing(roast, appModel, this::updateFinalValues);
                productionEditor.getCancelButton().setOnAction(a -> {
                    cancelEditing();
                    mainPanelController.getProductionList().refresh();
                });
                mainPanelController.getProductionList().refresh();
            }
        }

        private void cancelEditing() {
            productionLabel.getStyleClass().remove("production-label--editing");
            productionEditor.cancel();
        }

        @Override
        protected void updateItem(Object item, boolean empty) {
            super.updateItem(item, empty);

            setOnMouseClicked(null);
            productionLabel.getStyleClass().removeIf(s -> s.startsWith("production-label--"));

            if (item instanceof Roast) {
                Roast roast = (Roast)item;
                setOnMouseClicked(r -> {
                    if (r.getClickCount() == 2) {
                        startEditing(roast);
                    }
                });

                // A missing start weight is treated as a file that failed to load. The message
                // names the file by start date as yyyyMMdd_HHmmss_SSS.json.
                if (roast.getStartWeight() == null) {
                    setGraphic(new ProductionErrorLabel(
                                                           m_("Error loading file {0}",
                                                                 String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", roast.getStartDate()))));
                } else {
                    LotConsistencyCheck check = appModel.getChecks().get(roast.getLot().getId());
                    // A count of -1 means no consistency check exists for this lot.
                    int goalCount = -1;
                    int errorCount = -1;

                    if (check != null) {
                        goalCount = check.getCheckCount();
                        errorCount = check.getAlerts().size();
                    }

                    productionLabel.init(roast, goalCount, errorCount, appModel);

                    MenuItem editButton = new MenuItem(m_("Edit batch"));
                    editButton.setGraphic(Svgs.createSvgPath(
                                                                "M5.23077 15.0769L4 20L8.92308 18.7692L17.5385 10.1538L13.8462 6.46154L5.23077 15.0769ZM16.3077 4L15.0769 5.23077L18.7692 8.92308L20 7.69231L16.3077 4Z"));
                    editButton.setOnAction(e -> startEditing(roast));
                    productionLabel.getContextMenu().getItems().add(editButton);

                    MenuItem markAsReferenceMenuItem = new MenuItem(m_("Mark as reference"));
                    markAsReferenceMenuItem.setGraphic(Svgs.createSvgPath(
                                                                             "m8 .39 2.472 5.01L16 6.202l-4 3.899.944 5.505L8 13.008l-4.944 2.599L4 10.102l-4-3.9L5.528 5.4 8 .39Z"));
                    // This runs on the roasting manager's executor, off the FX thread. The
                    // reference date is set and persisted only after the remote call returns
                    // without throwing.
                    markAsReferenceMenuItem.setOnAction(e -> roastingManager.getExecutor().submit(new ProgressTask<Void>(application.getStage()) {
                        @Override
                        protected Void call() throws Exception {
                            Date markDate = new Date();
                            connection.markReference(roast.getProfile(), roast.getLot().getId());
                            roast.setMarkedAsReferenceDate(markDate);
                            try {
                                appModel.persistRoast(roast);
                            } catch (IOException ex) {
                                // The IOException is wrapped so the task fails and failed()
                                // reports it.
                                throw new RuntimeException("Error persisting roast", ex);
                            }
                            return null;
                        }

                        @Override
                        protected void succeeded() {
                            // On success the info panel is refreshed for this roast and a data
                            // sync is triggered.
                            updateRoastInfo(roast);
                            syncData();
                        }

                        @Override
                        protected void failed() {
                            log.error("Error marking reference", getException());
                            showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error"), m_("Error marking reference:") + " " + getException().getMessage());
                        }
                    }));
                    productionLabel.getContextMenu().getItems().add(markAsReferenceMenuItem);

                    MenuItem printButton = new MenuItem("Print roast label");
                    printButton.setGraphic(Svgs.createSvgPath(
                                                                 "M17 8V4H7V8H4V15H7V20H17V15H20V8H17ZM15 6V8H9V6H15ZM15 18H9V13H15V18ZM18 11H17V10H18V11Z"));
                    printButton.setOnAction(e -> printRoastsCustom(roast));
                    productionLabel.getContextMenu().getItems().add(printButton);
                    MenuItem printButtonLegacy = new MenuItem(m_("Print roast label (legacy)"));
                    printButtonLegacy.setGraphic(Svgs.createSvgPath(
                                                                       "M17 8V4H7V8H4V15H7V20H17V15H20V8H17ZM15 6V8H9V6H15ZM15 18H9V13H15V18ZM18 11H17V10H18V11Z"));
                    printButtonLegacy.setOnAction(e -> printRoastLegacy(roast));
                    productionLabel.getContextMenu().getItems().add(printButtonLegacy);

                    MenuItem editOnlineButton = new MenuItem(m_("Open in browser"));
                    editOnlineButton.setGraphic(Svgs.createSvgPath(
                                                                      "M17 17H7V7H11V5H7C5.9 5 5 5.9 5 7V17C5 18.1 5.9 19 7 19H17C18.1 19 19 18.1 19 17V13H17V17ZM13.3 5L15.4 7.1L8.8 13.8L10.2 15.2L16.9 8.5L19 10.7V5H13.3Z"));
                    editOnlineButton.setOnAction(e -> openOnline(roast));
                    productionLabel.getContextMenu().getItems().add(editOnlineButton);

                    MenuItem infoButton = new MenuItem(m_("Show batch info"));
                    infoButton.setGraphic(Svgs.createSvgPath(
                                                                "M12 4C10.4178 4 8.87103 4.46919 7.55544 5.34824C6.23985 6.22729 5.21447 7.47672 4.60897 8.93853C4.00347 10.4003 3.84504 12.0089 4.15372 13.5607C4.4624 15.1126 5.22433 16.538 6.34315 17.6568C7.46197 18.7757 8.88743 19.5376 10.4393 19.8463C11.9911 20.155 13.5997 19.9965 15.0615 19.391C16.5233 18.7855 17.7727 17.7601 18.6518 16.4446C19.5308 15.129 20 13.5822 20 12C20 9.87827 19.1571 7.84344 17.6569 6.34314C16.1566 4.84285 14.1217 4 12 4ZM12.8933 16.1876H11.128V11.1049H12.8933V16.1876ZM12.0107 9.79733C11.8124 9.79733 11.6185 9.73853 11.4536 9.62835C11.2887 9.51818 11.1602 9.36158 11.0843 9.17837C11.0084 8.99516 10.9886 8.79355 11.0273 8.59905C11.066 8.40456 11.1614 8.2259 11.3017 8.08567C11.4419 7.94545 11.6206 7.84995 11.8151 7.81126C12.0096 7.77258 12.2112 7.79243 12.3944 7.86832C12.5776 7.94421 12.7342 8.07273 12.8444 8.23761C12.9545 8.4025 13.0133 8.59636 13.0133 8.79467C13.0133 9.06059 12.9077 9.31562 12.7197 9.50366C12.5316 9.69169 12.2766 9.79733 12.0107 9.79733Z"));
                    infoButton.setOnAction(e -> showRoastInfo(roast));
                    productionLabel.getContextMenu().getItems().add(infoButton);

                    // Cells are recycled while scrolling, so the editor is re-attached to
                    // whichever cell now shows the lot being edited. The match is by lot id, not
                    // by roast instance.
                    if (roast.getLot() != null && roast.getLot().getId() != null &&
                        productionEditor.getRoast() != null && roast.getLot().getId().equals(productionEditor.getRoast().getLot().getId())) {
                        productionLabel.getStyleClass().add("production-label--editing");
                        productionLabel.getUpdatePanel().setCenter(productionEditor);
                    } else {
                        productionLabel.getUpdatePanel().setCenter(null);
                    }

                    setGraphic(productionLabel);
                }
            } else if (item instanceof Scheduled) {
                Scheduled scheduled = (Scheduled)item;
                Profile profile = appModel.getProfiles().get(scheduled.getProfileId());
                productionLabel.init(scheduled, profile, appModel);
                productionLabel.getUpdatePanel().setCenter(null);

                // The label is selected only while the state's scheduled id matches this item. The
                // binding re-evaluates when scheduledProperty changes.
                productionLabel.selectedProperty().bind(Bindings.createBooleanBinding(
                                                                                         () -> state.getScheduled() == scheduled.getId(),
                                                                                         state.scheduledProperty()));

                setGraphic(productionLabel);
            } else {
                // Empty or unrecognised items clear the label and graphic, so a recycled cell
                // shows nothing stale.
                productionLabel.resetLabels();
                setGraphic(null);
            }

            // Content is shown only through the graphic.
            setText(null);
        }
    }

    /**
     * Reports a failed task update both in the log and as an error alert on the application stage.
     */
    private class TaskUpdateMonitor extends ProgressMonitor<Collection<WorkerTask>> {
        TaskUpdateMonitor(Stage stage, CompletableFuture<Collection<WorkerTask>> future) {
            super(stage, future);
        }

        @Override
        public void failed() {
            log.error("Error updating tasks", getException());
            showAlert(Alert.AlertType.ERROR, application.getStage(), m_("Error"), m_("Error updating task:") + " " + getException().getMessage());
        }
    }
}
