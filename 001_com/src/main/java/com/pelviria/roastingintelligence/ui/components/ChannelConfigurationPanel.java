/*
 * Edits one measuring channel in place through a JavaFX panel. init stores the channel, fills the
 * source list with a leading null entry shown as "Disabled", marks source groups with a top
 * border, and calls setSourceFactory, which pushes the channel's values into the controls while
 * the change listeners are suspended. Each control's listener is wrapped so it does nothing while
 * updateListenersSuspended is true; otherwise it writes the new value into the channel and calls
 * settingsChanged on the ChannelConfigurationListener. showSourceConfigurationDialogue builds one
 * control per source parameter and records it in parameterComponents, and updateDeviceParameters
 * reads those controls back into the parameters. init must run before any control is changed,
 * because the listeners dereference channel.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.ResourceBundleListCell;
import com.pelviria.roastingintelligence.ui.util.TranslatedListCell;
import com.pelviria.util.model.Unit;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.Set;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Control;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Region;
import javafx.scene.paint.Color;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.util.converter.DoubleStringConverter;
import javafx.util.converter.IntegerStringConverter;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.listener.ChannelConfigurationListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.RefreshableSourceParameter;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.OverrideResourceBundle;

/* Channel configuration panel: configures the source, index, probe type and display of a single measuring channel */
public class ChannelConfigurationPanel extends BorderPane implements Initializable {
    /**
     * Colour shown in the picker and colour region when no source is selected.
     */
    private final static String DISABLED_COLOR = "#cacecf";
    /**
     * CSS for a top border line, put on the first source factory of each group in the source list.
     */
    private final static String BORDER_STYLE = "-fx-border-style: solid; -fx-border-width: 1px 0 0 0; -fx-border-color: -fx-color-black";

    @FXML
    private Region colorRegion;
    @FXML
    private ComboBox<MeasurementSourceFactory> sourceComboBox;
    @FXML
    private Button sourceConfigurationButton;
    @FXML
    private ComboBox<Integer> indexComboBox;
    @FXML
    private ComboBox<String> typeComboBox;
    @FXML
    private ColorPicker colorPicker;
    @FXML
    private CheckBox statusVisibleCheckbox;
    @FXML
    private CheckBox chartVisibleCheckbox;
    @FXML
    private MeasureEditor offsetEditor;
    @FXML
    private ToggleSwitch rorSwitch;

    /**
     * Holds the translated channel name set by init and cleared by reset.
     */
    private final StringProperty channelName = new SimpleStringProperty();
    /**
     * initialize binds the offset editor's unit to this property, so setTemperatureUnit writes
     * here and the editor follows.
     */
    private final ObjectProperty<Unit> temperatureUnit = new SimpleObjectProperty<>();
    /**
     * Starts true so that the listeners added in initialize stay silent until init turns them on.
     */
    private final BooleanProperty updateListenersSuspended = new SimpleBooleanProperty(true);

    /**
     * Item list of sourceComboBox; init puts null first, and the cells render null as "Disabled".
     */
    private final ObservableList<MeasurementSourceFactory> sourceFactories = FXCollections.observableArrayList();
    /**
     * Changed in place by every wrapped listener, and read again by the dialog and by
     * setSourceFactory.
     */
    private volatile Channel channel;

    /**
     * Keyed by factory class; the dialog and updateDeviceParameters both look up the set with
     * channel.getSourceFactory().
     */
    private Map<Class<? extends MeasurementSourceFactory>, Set<SourceParameter>> deviceParameters;
    /**
     * Keys are compared by reference, so each parameter object keeps its own control even if two
     * parameters are equal by equals().
     */
    private final Map<SourceParameter, Control> parameterComponents = new IdentityHashMap<>();
    /**
     * Per-factory CSS shared with the source list's cell factory; the map object is created once
     * in initialize and refilled by each init.
     */
    private Map<MeasurementSourceFactory, String> styles;

    private final ChannelConfigurationListener channelConfigurationListener;

    /**
     * The listener field is set only after loadComponent returns, but listeners are suspended from
     * the start, so nothing calls it before init.
     */
    public ChannelConfigurationPanel(final ChannelConfigurationListener channelConfigurationListener) {
        JavaFxUtil.loadComponent(this);
        this.channelConfigurationListener = channelConfigurationListener;
    }

    /**
     * Builds the index choices 0 to numIndexes - 1; for example, 3 gives [0, 1, 2], and 0 gives an
     * empty array.
     */
    private Integer[] createIndexes(int numIndexes) {
        final Integer[] indexes = new Integer[numIndexes];
        for (int i = 0; i < indexes.length; i++) {
            indexes[i] = i;
        }
        return indexes;
    }

    /**
     * Every wrapped listener checks the same updateListenersSuspended flag, so one flag switch
     * mutes or unmutes all of them.
     */
    private <T> ChangeListener<T> wrap(final ChangeListener<T> listener) {
        return new SuspendableChangeListener<>(listener, updateListenersSuspended);
    }

    @Override
    public void initialize(final URL location, final ResourceBundle resources) {
        // The colour region and the picker's own background both follow the picked colour.
        JavaFxUtil.bindStyleToColor("-fx-background-color", colorRegion.styleProperty(), colorPicker.valueProperty());
        JavaFxUtil.bindStyleToColor("-fx-background-color", colorPicker.styleProperty(), colorPicker.valueProperty());
        // Writes the colour only while a source is selected, converting JavaFX's 0–1 double
        // components, opacity included, into an AWT colour.
        colorPicker.valueProperty().addListener(wrap((s, o, n) -> {
            if (sourceComboBox.getValue() != null) {
                channel.setColor(new java.awt.Color((float)n.getRed(), (float)n.getGreen(),
                        (float)n.getBlue(), (float)n.getOpacity()));
                channelConfigurationListener.settingsChanged(channel);
            }
        }));

        styles = new HashMap<>();

        sourceComboBox.setItems(sourceFactories);
        // setSourceFactory calls select() again on this combo, but it suspends listeners first, so
        // this listener does not run a second time.
        sourceComboBox.getSelectionModel().selectedItemProperty().addListener(wrap((s, o, n) -> {
            setSourceFactory(n);
            channelConfigurationListener.settingsChanged(channel);
        }));
        // The button cell and the drop-down cells both show the null item as "Disabled"; drop-down
        // cells also get the group border styles.
        sourceComboBox.setButtonCell(new TranslatedListCell<>(Messages.m_("Disabled")));
        sourceComboBox.setCellFactory(v -> new TranslatedListCell<>(Messages.m_("Disabled")).withStyles(styles));

        // Adds or removes STATUS in the channel's visibility collection to match the checkbox.
        statusVisibleCheckbox.selectedProperty().addListener(wrap((s, o, n) -> {
            if (n) {
                channel.getVisibility().add(Channel.Visibility.STATUS);
            } else {
                channel.getVisibility().remove(Channel.Visibility.STATUS);
            }
            channelConfigurationListener.settingsChanged(channel);
        }));

        // Same as the status checkbox, but for the CHART visibility flag.
        chartVisibleCheckbox.selectedProperty().addListener(wrap((s, o, n) -> {
            if (n) {
                channel.getVisibility().add(Channel.Visibility.CHART);
            } else {
                channel.getVisibility().remove(Channel.Visibility.CHART);
            }
            channelConfigurationListener.settingsChanged(channel);
        }));

        // A null selection, for example while the items are replaced, is stored as index 0.
        indexComboBox.getSelectionModel().selectedItemProperty().addListener(wrap((s, o, n) -> {
            channel.setIndex(n != null ? n : 0);
            channelConfigurationListener.settingsChanged(channel);
        }));
        // The probe type is stored as selected and can be null when nothing is selected.
        typeComboBox.getSelectionModel().selectedItemProperty().addListener(wrap((s, o, n) -> {
            channel.setProbeType(n);
            channelConfigurationListener.settingsChanged(channel);
        }));

        // The offset is shown and edited in the panel's temperature unit.
        offsetEditor.unitProperty().bind(temperatureUnit);
        // Stores the editor's numeric value as the channel offset.
        offsetEditor.valueProperty().addListener(wrap((s, o, n) -> {
            channel.setOffset(n.doubleValue());
            channelConfigurationListener.settingsChanged(channel);
        }));

        rorSwitch.onProperty().addListener(wrap((s, o, n) -> {
            channel.setRorEnabled(n);
            channelConfigurationListener.settingsChanged(channel);
        }));

        // Every descendant except GridPanes and "always-visible" nodes is tied to the source
        // selection. Plain nodes hide when "Disabled" is chosen, while "sometimes-visible" nodes
        // are left to setSourceFactory. Binding managed to visible keeps hidden nodes from taking
        // layout space.
        JavaFxUtil.newRecursiveChildrenStream(this).forEach(c -> {
            if (!(c instanceof GridPane || c.getStyleClass().contains("always-visible"))) {
                if (!c.getStyleClass().contains("sometimes-visible")) {
                    c.visibleProperty().bind(sourceComboBox.getSelectionModel().selectedItemProperty().isNotNull());
                }
                c.managedProperty().bind(c.visibleProperty());
            }
        });
    }

    /**
     * Copies each control's current content into its parameter as a string and returns the same
     * set object. It needs the controls that the dialog put in parameterComponents, and it must
     * test types in the same order as the dialog so every cast matches the control that was built.
     */
    private Set<SourceParameter> updateDeviceParameters() {
        final Set<SourceParameter> parameters = deviceParameters.get(channel.getSourceFactory());
        for (final SourceParameter parameter : parameters) {
            final String parameterValue;
            if (Boolean.class.equals(parameter.getType())) {
                CheckBox checkbox = (CheckBox) parameterComponents.get(parameter);
                // A Boolean parameter always gets "true" or "false", never null.
                parameterValue = Boolean.valueOf(checkbox.isSelected()).toString();
            } else if (Integer.class.equals(parameter.getType())) {
                TextField textField = (TextField) parameterComponents.get(parameter);
                TextFormatter<Integer> formatter = (TextFormatter<Integer>) textField.getTextFormatter();
                // Empty or unparsable text leaves the formatter value null, so the parameter
                // becomes null.
                parameterValue = formatter.getValue() != null ? formatter.getValue().toString() : null;
            } else if (Double.class.equals(parameter.getType())) {
                TextField textField = (TextField) parameterComponents.get(parameter);
                TextFormatter<Double> formatter = (TextFormatter<Double>) textField.getTextFormatter();
                parameterValue = formatter.getValue() != null ? formatter.getValue().toString() : null;
            } else if (parameter.getOptions() != null) {
                ComboBox<String> comboBox = (ComboBox<String>) parameterComponents.get(parameter);
                // An index of -1 means nothing is chosen; that case, or a null item, stores null.
                parameterValue = comboBox.getSelectionModel().getSelectedIndex() != -1 && comboBox.getSelectionModel().getSelectedItem() != null ?
                        comboBox.getSelectionModel().getSelectedItem().toString() : null;
            } else {
                TextField textField = (TextField) parameterComponents.get(parameter);
                // Blank text such as "  " is stored as null; any other text is kept unchanged,
                // spaces included.
                parameterValue = StringUtils.isNotBlank(textField.getText()) ? textField.getText() : null;
            }
            parameter.setValue(parameterValue);
        }
        return parameters;
    }

    /**
     * Opens a non-blocking dialog with one row per parameter of the channel's current source: the
     * label goes on the right-aligned left column and the control on the right. Controls are kept
     * in parameterComponents, so OK and the refresh buttons can read them later.
     */
    @FXML
    public void showSourceConfigurationDialogue(final ActionEvent e) {
        final Dialog<Set<SourceParameter>> dialog = new Dialog<>();
        dialog.setTitle(Messages.m_("Parameters"));
        dialog.setHeaderText(Messages.m_(channel.getSourceFactory().getSimpleName()));
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        dialog.getDialogPane().getStylesheets().add(JavaFxController.STYLE_SHEET);
        dialog.getDialogPane().lookupButton(ButtonType.OK).getStyleClass().add("button--primary");

        final ColumnConstraints c1 = new ColumnConstraints();
        c1.setHalignment(HPos.RIGHT);
        final ColumnConstraints c2 = new ColumnConstraints();
        c2.setFillWidth(false);

        final GridPane gridPane = new GridPane();
        gridPane.setPadding(new Insets(10));
        gridPane.getColumnConstraints().addAll(c1, c2);
        gridPane.setHgap(10);
        gridPane.setVgap(10);

        int row = 0;
        // The branch order decides the control: a parameter typed Boolean, Integer or Double never
        // gets a combo box, even if it has options.
        final Set<SourceParameter> parameters = deviceParameters.get(channel.getSourceFactory());
        for (final SourceParameter parameter : parameters) {
            final String label = parameter.getDisplayName() != null ? parameter.getDisplayName() : Messages.m_(parameter.getName());
            if (Boolean.class.equals(parameter.getType())) {
                final CheckBox checkbox = new CheckBox(label);
                // Only the exact string "true" ticks the box.
                checkbox.setSelected(Boolean.TRUE.toString().equals(parameter.getValue()));
                gridPane.add(checkbox, 1, row);
                parameterComponents.put(parameter, checkbox);
            } else if (Integer.class.equals(parameter.getType())) {
                final TextFormatter<Integer> formatter = new TextFormatter<>(new IntegerStringConverter());
                gridPane.add(new Label(label), 0, row);
                final TextField textField = new TextField();
                textField.setTextFormatter(formatter);
                if (parameter.getValue() != null) {
                    formatter.setValue(Integer.valueOf(parameter.getValue()));
                }
                gridPane.add(textField, 1, row);
                parameterComponents.put(parameter, textField);
            } else if (Double.class.equals(parameter.getType())) {
                final TextFormatter<Double> formatter = new TextFormatter<>(new DoubleStringConverter());
                gridPane.add(new Label(label), 0, row);
                final TextField textField = new TextField();
                textField.setTextFormatter(formatter);
                if (parameter.getValue() != null) {
                    formatter.setValue(Double.valueOf(parameter.getValue()));
                }
                gridPane.add(textField, 1, row);
                parameterComponents.put(parameter, textField);
            } else if (parameter.getOptions() != null) {
                // A refreshable parameter fetches new options before its combo is built, and gets
                // a copy of the whole parameter set as input.
                if (parameter instanceof RefreshableSourceParameter) {
                    final RefreshableSourceParameter rp = (RefreshableSourceParameter) parameter;
                    final String[] options;
                    options = rp.refresh(new ArrayList<>(parameters));
                    rp.setOptions(options);
                }
                gridPane.add(new Label(label), 0, row);
                // Option keys are looked up through the message bundle, and an option that has a
                // display name is shown with that name instead.
                final OverrideResourceBundle bundle = new OverrideResourceBundle(Messages.getBundle());
                for (final String option : parameter.getOptions()) {
                    final String displayName = parameter.getOptionDisplayName(option);
                    if (displayName != null) {
                        bundle.override(option, displayName);
                    }
                }
                ComboBox<String> comboBox = new ComboBox<>(FXCollections.observableArrayList(parameter.getOptions()));
                comboBox.setMaxWidth(Double.MAX_VALUE);
                comboBox.setButtonCell(new ResourceBundleListCell<>(bundle));
                comboBox.setCellFactory(v -> new ResourceBundleListCell<>(bundle));
                comboBox.getSelectionModel().select(parameter.getValue());
                gridPane.add(comboBox, 1, row);
                parameterComponents.put(parameter, comboBox);
            } else {
                gridPane.add(new Label(label), 0, row);
                final TextField textField = new TextField(parameter.getValue());
                gridPane.add(textField, 1, row);
                parameterComponents.put(parameter, textField);
            }
            // Each refreshable parameter gets an "Update" button on an extra row under its
            // control, so row counts that row too.
            if (parameter instanceof RefreshableSourceParameter) {
                final RefreshableSourceParameter rp = (RefreshableSourceParameter) parameter;
                final Button refreshButton = new Button(Messages.m_("Update"), new ImageView(JavaFxUtil.ICON_SYNC_WHITE));
                // Snapshots every parameter value and pushes the unsaved dialog edits into the
                // parameters, so refresh sees them. It then restores the snapshot in finally, so
                // Cancel still leaves the parameters unchanged, even if refresh throws. The cast
                // holds only when this parameter took the options branch.
                refreshButton.setOnAction(a -> {
                    ComboBox<String> comboBox = (ComboBox<String>) parameterComponents.get(rp);
                    final Map<SourceParameter, String> savedValues = new IdentityHashMap<>();
                    for (final SourceParameter p : parameters) {
                        savedValues.put(p, p.getValue());
                    }
                    try {
                        comboBox.getItems().setAll(rp.refresh(updateDeviceParameters()));
                    } finally {
                        savedValues.forEach(SourceParameter::setValue);
                    }
                });
                gridPane.add(refreshButton, 1, ++row);
            }
            ++row;
        }
        // row counts grid rows, refresh rows included; for example, 4 parameters with one
        // refreshable give row 5 and a plain pane, while 6 rows get a resizable dialog inside a
        // scroll pane.
        if (row > 5) {
            dialog.setResizable(true);
            final ScrollPane scrollPane = new ScrollPane(gridPane);
            scrollPane.setFitToWidth(true);
            dialog.getDialogPane().setContent(scrollPane);
        } else {
            dialog.getDialogPane().setContent(gridPane);
        }

        // OK writes the controls into the parameters and returns them; any other button returns
        // null and leaves them untouched. The parameter objects are changed in place, so the
        // result value itself is not needed here.
        dialog.setResultConverter(b -> {
            if (ButtonType.OK.equals(b)) {
                return updateDeviceParameters();
            }
            return null;
        });

        // The size limits below are applied after show(), once the dialog has a window.
        dialog.show();

        // Large dialogs get a minimum of 300 by 300, a maximum height of screen height minus 50,
        // and are moved down to the screen's top if their top edge is above the screen.
        if (row > 5) {
            final Stage stage = (Stage) getScene().getWindow();
            final Window window = dialog.getDialogPane().getScene().getWindow();
            double minWidth = 300;
            double maxHeight = JavaFxUtil.getScreenBounds(stage).getHeight() - 50;
            JavaFxUtil.setWindowMinWidth(window, minWidth);
            JavaFxUtil.setWindowMinHeight(window, 300);
            JavaFxUtil.setWindowMaxHeight(window, maxHeight);
            if (window.getY() < 0) {
                window.setY(JavaFxUtil.getScreenBounds(stage).getMinY());
            }
        }
    }

    /**
     * Binds the panel to a channel: it stores the channel and parameter map, rebuilds the source
     * list and its group borders, then selects the channel's source. Asserted to run on the FX
     * application thread.
     */
    public void init(final Channel channel, final Collection<? extends MeasurementSourceFactory> sourceFactories,
                     final Map<Class<? extends MeasurementSourceFactory>, Set<SourceParameter>> deviceParameters) {
        assert Platform.isFxApplicationThread();

        this.channel = channel;

        channelName.set(Messages.m_(channel.getName()));

        this.deviceParameters = deviceParameters;

        // Replacing the items can change the combo's selection; suspension keeps that change from
        // clearing the channel's source or notifying the listener.
        updateListenersSuspended.set(true);

        this.sourceFactories.clear();
        this.sourceFactories.add(null);
        this.sourceFactories.addAll(sourceFactories);

        updateListenersSuspended.set(false);

        styles.clear();

        // Arrays.asList is backed by the array, so sorting the list also reorders
        // Defaults.SOURCE_FACTORY_GROUPS itself.
        final List<Integer> groups = Arrays.asList(Defaults.SOURCE_FACTORY_GROUPS);
        Collections.sort(groups);
        int nextGroup = groups.get(0);
        // Iterates the method argument, not the field, so the null entry is skipped. A factory
        // gets the border when its position in Defaults.SOURCE_FACTORIES reaches the next group
        // start, and the next start becomes the smallest group above that position. With groups
        // [0, 3], positions 0 and 4 get borders, while 1 and 2 do not.
        for (final MeasurementSourceFactory sourceFactory : sourceFactories) {
            final int index = ArrayUtils.indexOf(Defaults.SOURCE_FACTORIES, sourceFactory.getClass());
            if (index >= nextGroup) {
                styles.put(sourceFactory, BORDER_STYLE);
                nextGroup = groups.stream().mapToInt(Integer::intValue).filter(g -> g > index).findFirst().orElse(Integer.MAX_VALUE);
            }
        }

        // A source that is not in the offered list is treated as "Disabled", which also clears the
        // channel's source in setSourceFactory.
        if (channel.getSourceFactory() != null) {
            final MeasurementSourceFactory factory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
            if (sourceComboBox.getItems().contains(factory)) {
                setSourceFactory(factory);
            } else {
                setSourceFactory(null);
            }
        } else {
            setSourceFactory(null);
        }
    }

    /**
     * Drops the channel and parameter references; the wrapped listeners still use channel, so init
     * must run again before any control changes.
     */
    public void reset() {
        channel = null;
        channelName.set(null);
        deviceParameters = null;
    }

    /**
     * Shows the given source, or "Disabled" for null, and pushes the channel's settings into every
     * control with listeners suspended. A source that differs from the channel's current one is
     * also written into the channel, together with its first probe type.
     */
    private void setSourceFactory(final MeasurementSourceFactory sourceFactory) {
        // Names with at least one character before "Temperature" (such as "beanTemperature", but
        // not "Temperature" alone) show the sometimes-visible nodes whenever a source is selected;
        // all other channels hide them.
        if (channel.getName().matches(".+Temperature")) {
            lookupAll(".sometimes-visible").forEach(n -> n.visibleProperty().bind(sourceComboBox.getSelectionModel().selectedItemProperty().isNotNull()));
        } else {
            lookupAll(".sometimes-visible").forEach(n -> {
                n.visibleProperty().unbind();
                n.setVisible(false);
            });
        }

        // Suspends listeners so the programmatic selections below do not write back into the
        // channel or notify the listener; they are turned back on at the end.
        updateListenersSuspended.set(true);

        String colorHex = DISABLED_COLOR;
        if (sourceFactory != null) {
            // If user selected a different sourceFactory, use its default probetype
            if (!sourceFactory.getClass().equals(channel.getSourceFactory())) {
                channel.setSourceFactory(sourceFactory.getClass());
                channel.setProbeType(sourceFactory.getTypes()[0]);
            }

            // Drops the alpha byte and pads to six hex digits; for example, RGB 0xFF00A0FF becomes
            // 0x00A0FF, then "a0ff", then "00a0ff".
            colorHex = StringUtils.leftPad(Integer.toHexString(channel.getColor().getRGB() & 0x00ffffff), 6, "0");
            // The parameter dialog button is usable only when the factory declares parameters.
            sourceConfigurationButton.setDisable(sourceFactory.getParameters().isEmpty());
            colorPicker.setDisable(channel.getName().matches(".+[cC]ontrol")); // Hack for channel names ending in `control`/`Control`
            // For "beanTemperature", status and chart visibility are forced on and locked.
            statusVisibleCheckbox.setDisable("beanTemperature".equals(channel.getName()));
            chartVisibleCheckbox.setDisable("beanTemperature".equals(channel.getName()));
            if ("beanTemperature".equals(channel.getName())) {
                statusVisibleCheckbox.setSelected(true);
                chartVisibleCheckbox.setSelected(true);
            }
            // Offers one index per device channel; with no channels, the index combo is disabled.
            indexComboBox.getItems().setAll(createIndexes(sourceFactory.getChannelCount()));
            indexComboBox.setDisable(sourceFactory.getChannelCount() <= 0);
            typeComboBox.getItems().setAll(sourceFactory.getTypes());
            // The probe type can be chosen only when the factory offers more than one type.
            typeComboBox.setDisable(sourceFactory.getTypes().length <= 1);
        } else {
            // For "Disabled", only the channel's source is cleared; the other controls keep their
            // previous items, and the colour picker shows the grey.
            channel.setSourceFactory(null);
        }
        // The channel is not changed by these updates because listeners are suspended, so the grey
        // shown for "Disabled" never reaches the channel colour.
        sourceComboBox.getSelectionModel().select(sourceFactory);
        typeComboBox.getSelectionModel().select(channel.getProbeType());
        colorPicker.setValue(Color.valueOf(colorHex));
        indexComboBox.getSelectionModel().select(Integer.valueOf(channel.getIndex()));
        statusVisibleCheckbox.setSelected(channel.isVisible(Channel.Visibility.STATUS));
        chartVisibleCheckbox.setSelected(channel.isVisible(Channel.Visibility.CHART));
        offsetEditor.setValue(channel.getOffset());
        rorSwitch.setOn(channel.isRorEnabled());
        updateListenersSuspended.set(false);
    }

    /**
     * Returns the live item list of the source combo, so callers that change it change the offered
     * sources directly.
     */
    public ObservableList<MeasurementSourceFactory> getSourceFactories() {
        return sourceFactories;
    }

    public StringProperty channelNameProperty() {
        return channelName;
    }

    public String getChannelName() {
        return channelName.get();
    }

    public void setChannelName(final String channelName) {
        this.channelName.set(channelName);
    }

    /**
     * Returns the editor's unit property, which is bound to temperatureUnit; use
     * setTemperatureUnit to change the unit.
     */
    public ObjectProperty<Unit> temperatureUnitProperty() {
        return offsetEditor.unitProperty();
    }

    /**
     * Reads the editor's unit, which follows temperatureUnit through the binding.
     */
    public Unit getTemperatureUnit() {
        return offsetEditor.unitProperty().get();
    }

    public void setTemperatureUnit(final Unit temperatureUnit) {
        this.temperatureUnit.set(temperatureUnit);
    }

    /**
     * Delegates change events only while the bound flag is false; events that arrive while it is
     * true are dropped, not queued or replayed later.
     */
    private class SuspendableChangeListener<T> implements ChangeListener<T> {
        private final ChangeListener<T> delegate;
        private final BooleanProperty suspended = new SimpleBooleanProperty();

        SuspendableChangeListener(final ChangeListener<T> delegate, final BooleanProperty suspended) {
            this.delegate = delegate;
            // Binding rather than copying the flag keeps this listener in step with later changes
            // to updateListenersSuspended.
            this.suspended.bind(suspended);
        }

        @Override
        public void changed(final ObservableValue<? extends T> observable, final T oldValue, final T newValue) {
            if (suspended.get()) {
                return;
            }
            delegate.changed(observable, oldValue, newValue);
        }
    }
}
