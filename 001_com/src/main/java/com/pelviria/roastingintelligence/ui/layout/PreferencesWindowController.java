/*
 * Runs the preferences window. initialize fills the FXML-injected controls with their choices and
 * bindings, and a getter and setter for each preference let a caller push stored values in and
 * read edited values back out. Unit choices sit in toggle groups whose user data holds enum
 * constant names. The selected temperature unit feeds a shared property that every temperature
 * editor and channel cell binds to. Choosing a machine loads its stored preferences on a
 * background task and merges them with the machine's channel names into the observable channel
 * list, whose cells report edits back through settingsChanged.
 */
package com.pelviria.roastingintelligence.ui.layout;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.roastingintelligence.ui.JavaFxController;
import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.components.ChannelConfigurationPanel;
import com.pelviria.roastingintelligence.ui.components.DragAndDropLabelEditor;
import com.pelviria.roastingintelligence.ui.components.MeasureEditor;
import com.pelviria.roastingintelligence.ui.components.RoastLabel;
import com.pelviria.roastingintelligence.ui.components.SeparatorHeading;
import com.pelviria.roastingintelligence.ui.components.TimeEditor;
import com.pelviria.roastingintelligence.ui.util.LocaleListCell;
import com.pelviria.roastingintelligence.ui.util.MachineListCell;
import com.pelviria.roastingintelligence.ui.util.RendererListCell;
import com.pelviria.roastingintelligence.ui.util.TranslatedListCell;
import com.pelviria.util.model.Unit;

import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.RadioButton;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;
import javafx.util.Callback;
import javafx.util.converter.IntegerStringConverter;

import org.apache.commons.lang3.SystemUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.RoastingIntelligenceApp;
import org.pelviria.roastingintelligence.listener.ChannelConfigurationListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotTransaction;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.Smoothing;

/**
 * Also acts as the listener for each channel configuration panel, so channel edits come back here
 * through settingsChanged.
 */
public class PreferencesWindowController implements Initializable, ChannelConfigurationListener {

	/**
	 * Help article opened from the links in the RoR smoothing hints.
	 */
	private static final String MANUAL_URL_ISOLATING = "https://help.example/en/knowledge/kb-search-results?term=interferences+probes";

	private final Log log = LogFactory.getLog(PreferencesWindowController.class);

	@FXML
	private TabPane preferencesPane;

	@FXML
	private GridPane firstContentPane;

	@FXML
	private ToggleGroup weightUnitToggleGroup;

	@FXML
	private ToggleGroup temperatureUnitToggleGroup;

	@FXML
	private ToggleGroup pressureUnitToggleGroup;

	@FXML
	private ToggleGroup rorSmoothingToggleGroup;

	@FXML
	private ToggleGroup qrCodeToggleGroup;

	@FXML
	private RadioButton qrCodeRadioTop;

	@FXML
	private RadioButton qrCodeRadioBottom;

	@FXML
	private RadioButton qrCodeRadioNone;

	@FXML
	private TextFlow rorSmoothingInfoText;

	@FXML
	private ComboBox<Integer> rorComboBox;

	@FXML
	private ComboBox<Unit> roastValueUnitComboBox;

	@FXML
	private ComboBox<Unit> roastValue2UnitComboBox;

	@FXML
	private ComboBox<Locale> localeComboBox;

	@FXML
	private Label localeChangedLabel;

	@FXML
	private ToggleGroup markEventsToggleGroup;

	@FXML
	private Label markEventsPrefixLabel;

	@FXML
	private RadioButton markEventsByTempRadio;

	@FXML
	private RadioButton markEventsByTimeRadio;

	@FXML
	private ToggleGroup timerToggleGroup;

	@FXML
	private CheckBox soundAlarmOnEventsCheckbox;

	@FXML
	private CheckBox stopRoastingConfirmationCheckbox;

	@FXML
	private CheckBox rorBetaEnabled;

	@FXML
	private CheckBox curvePredictionCheckbox;

	@FXML
	private CheckBox firstCrackPredictionCheckbox;

	@FXML
	private CheckBox flickPredictionCheckbox;

	@FXML
	private CheckBox betweenBatchProtocolCheckbox;

	@FXML
	private CheckBox replayEnabledCheckbox;

	@FXML
	private CheckBox resetGasThresholdCheckbox;

	@FXML
	private Label resetGasThresholdLabel;

	@FXML
	private TextField resetGasThresholdField;

	@FXML
	private CheckBox eventAutoMarkingCheckbox;

	@FXML
	private CheckBox autoDetectionCheckbox;

	@FXML
	private MeasureEditor startThresholdField;

	@FXML
	private MeasureEditor endThresholdField;

	@FXML
	private Button resetThresholdButton;

	@FXML
	private CheckBox gasCurveAsCommentsCheckbox;

	@FXML
	private Label gasCurveAsCommentsSuffixLabel;

	@FXML
	private TextField gasCurveAsCommentsField;

	@FXML
	private TimeEditor chartXAxisField;

	@FXML
	private MeasureEditor chartYAxisMinField;

	@FXML
	private MeasureEditor chartYAxisMaxField;

	@FXML
	private MeasureEditor chartRorMinField;

	@FXML
	private MeasureEditor chartRorMaxField;

	@FXML
	private Label chartAxesChangedLabel;

	@FXML
	private Button chartAxesResetButton;

	@FXML
	private CheckBox referenceCommentHistoryHiddenCheckbox;

	@FXML
	private CommentsCustomizationTable commentsCustomizationTable;

	@FXML
	private ComboBox<Machine> machineComboBox;

    @FXML
	private ListView<Channel> channelView;

	@FXML
	private Button resetHintsButton;

	@FXML
	private CheckBox timeLapseCheckBox;

	@FXML
	private HBox buttonBar;

	@FXML
	private Button saveButton;

	@FXML
	private Button cancelButton;

	@FXML
	private TextFlow textFlow;

	@FXML
	private ToggleGroup printLabelStyleToggleGroup;

	@FXML
	private ComboBox<Integer> printFontSizeComboBox;

	@FXML
	private DragAndDropLabelEditor printLabelEditor;

	/**
	 * Every measurement source factory from the service lookup, kept in lookup order; channel
	 * cells offer choices from these.
	 */
	private final Collection<MeasurementSourceFactory> sourceFactories = new LinkedHashSet<>();
	/**
	 * Parameter sets per factory class. The constructor seeds them only for factories that declare
	 * some, and applyPreferences or setDeviceParameters overwrite entries later.
	 */
	private final Map<Class<? extends MeasurementSourceFactory>, Set<SourceParameter>> deviceParameters = new HashMap<>();
	/**
	 * True while the window is in its restricted mode. The threshold, flick prediction and reset
	 * bindings include it, so those bound controls stay disabled too.
	 */
	private final BooleanProperty partiallyDisabled = new SimpleBooleanProperty();
	/**
	 * When false, channel cells leave demo source factories out of their choices.
	 */
	private final BooleanProperty showDemoOptions = new SimpleBooleanProperty();
	/**
	 * Mirrors the selected temperature toggle. It is bound in initialize, so callers can observe
	 * it through temperatureUnitProperty but cannot set it.
	 */
	private final ObjectProperty<Unit> temperatureUnit = new SimpleObjectProperty<Unit>();
	/**
	 * Backs channelView; applyPreferences and setChannels replace its contents as a whole.
	 */
	private final ObservableList<Channel> channels = FXCollections.observableArrayList();
	/**
	 * Recomputed by checkGasEnabled after each channel merge and each channel settings change.
	 */
	private final BooleanProperty flickPredictionPossible = new SimpleBooleanProperty(false);
	private BiConsumer<AppModel, Roast> printFunction;
	private CsarConnection connection;
	/**
	 * Id of the machine whose preferences were last requested; switchMachine compares against it
	 * to avoid reloading the same machine.
	 */
	private Long _machineId;

	/**
	 * Collects the factories once per controller. Parameter sets are keyed by the factory's
	 * runtime class, the same key that channel cells and applyPreferences use.
	 */
	public PreferencesWindowController() {
		for (MeasurementSourceFactory sourceFactory : RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class)) {
			Set<SourceParameter> parameters = sourceFactory.getParameters();
			if (!parameters.isEmpty()) {
				deviceParameters.put(sourceFactory.getClass(), parameters);
			}
			sourceFactories.add(sourceFactory);
		}
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The binding re-reads the selected toggle whenever the selection changes, so every editor
		// bound to temperatureUnit follows the radio buttons.
		temperatureUnit.bind(Bindings.createObjectBinding(() -> getTemperatureUnit(), temperatureUnitToggleGroup.selectedToggleProperty()));

		// Both roast value unit boxes show translated names and offer the same list of units.
		for (ComboBox<Unit> unitComboBox : Arrays.asList(roastValueUnitComboBox, roastValue2UnitComboBox)) {
			unitComboBox.setButtonCell(new TranslatedListCell<>());
			unitComboBox.setCellFactory(listView -> {
				return new TranslatedListCell<>();
			});
			unitComboBox.getItems().setAll(Defaults.ROAST_VALUES);
		}

		Callback<ListView<Locale>, ListCell<Locale>> cellFactory = listView -> {
			return new LocaleListCell();
		};

		// Locales are sorted by display name first. The system default entry is then inserted at
		// index 0, so it always heads the list.
		ArrayList<Locale> locales = new ArrayList<>();
		Collections.addAll(locales, Defaults.LOCALES);
		Collections.sort(locales, new LocaleComparator());
		locales.add(0, LocaleListCell.SYSTEM_DEFAULT);
		localeComboBox.getItems().setAll(locales);
		// The button cell needs its own instance, because one cell node cannot sit in two places
		// in the scene graph.
		localeComboBox.setButtonCell(cellFactory.call(null));
		localeComboBox.setCellFactory(cellFactory);

		// Any value change shows the notice, including one made by setLocale. resetChangeLabels
		// hides it again, so callers clear it after loading values.
		localeComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
			localeChangedLabel.setVisible(true);
		});
		// Binding managed to visible means the hidden label takes no layout space.
		localeChangedLabel.managedProperty().bind(localeChangedLabel.visibleProperty());

		// Flick prediction can be toggled only while first crack prediction is on, an active gas
		// channel has a source and the window is not partially disabled.
		flickPredictionCheckbox.disableProperty()
			.bind(partiallyDisabled
				.or(firstCrackPredictionCheckbox.selectedProperty().not())
				.or(flickPredictionPossible.not())
			);

		// Turning off first crack prediction also clears flick prediction. Otherwise the disabled
		// checkbox could keep a ticked state that the user cannot change.
		firstCrackPredictionCheckbox.selectedProperty().addListener((observable, oldValue, newValue) -> {
			if (!newValue) {
				flickPredictionCheckbox.setSelected(false);
			}
		});

		// Rebuilds the hint under the smoothing options on every selection change. LOW gets a
		// single hint; HIGH and every other value get a hint plus a link to the probe isolating
		// article.
		rorSmoothingToggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			List<Node> texts = new ArrayList<>();
			switch (getRorSmoothing()) {
			case LOW:
				Text text = new Text(Messages.m_("For RoR experts, a \u201craw\u201d setting to work with very sensitive RoR curves."));
				text.getStyleClass().add("hint");
				texts.add(text);
				break;
			case HIGH:
				text = new Text(Messages.m_("If you need to reduce the RoR curve noise, you can use this setting to apply a smoothing filter. But first we recommend checking the link below for troubleshooting related issues, like isolating the probes."));
				text.getStyleClass().add("hint");
				texts.add(text);
				// The newline text node puts the link on its own line inside the TextFlow.
				texts.add(new Text("\n"));
				Hyperlink link = new Hyperlink(Messages.m_("Read the article \u201cIsolating probes\u201d."));

				link.setPadding(new Insets(3, 0, 0, 0));
				link.setOnAction(event -> {
					RoastingIntelligenceApp.showDocument(MANUAL_URL_ISOLATING);
				});
				texts.add(link);
				break;
			default:
				text = new Text(Messages.m_("We suggest using the recommended (standard) RoR curve setting. If you are experiencing too much interference/noise, check the link below for troubleshooting related issues, like isolating the probes. Otherwise, the \u201cNoise smoothing\u201d RoR setting can be used."));
				text.getStyleClass().add("hint");
				texts.add(text);
				texts.add(new Text("\n"));
				link = new Hyperlink(Messages.m_("Read the article \u201cIsolating probes\u201d."));

				link.setPadding(new Insets(3, 0, 0, 0));
				link.setOnAction(event -> {
					RoastingIntelligenceApp.showDocument(MANUAL_URL_ISOLATING);
				});
				texts.add(link);
				break;
			}
			rorSmoothingInfoText.getChildren().setAll(texts);
		});

		// Shows RoR intervals as seconds in both the list and the button cell; for example, 60
		// becomes 60s.
		Function<Integer, String> renderFunction = v -> v + "s";

		rorComboBox.setItems(FXCollections.observableArrayList(Defaults.RISE_RATES));
		rorComboBox.setButtonCell(new RendererListCell<Integer>(renderFunction));
		rorComboBox.setCellFactory(listView -> {
			return new RendererListCell<Integer>(renderFunction);
		});
		// Moves the RoR axis maximum with the interval only while the maximum still equals the
		// default for the old interval, so a hand-set maximum survives. In Celsius, going from 60
		// to 30 turns the default 56 (from 56.4) into 28 (from 28.2). The null check skips the
		// first value, which is set in initialize.
		rorComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
			if (oldValue != null) {
				int oldDefault = getDefault(MathUtil.roundHalfToEven(oldValue * 0.94, 0), true);
				if (getChartRorMax() == oldDefault) {
					int newDefault = getDefault(MathUtil.roundHalfToEven(newValue * 0.94, 0), true);
					setChartRorMax(newDefault);
				}
			}
		});

		// The translated sentence contains the checkbox symbol twice. It is cut there into the
		// prefix label and the two radio labels, and each part keeps its surrounding spaces.
		String[] markText = Messages.m_("Mark or hide by \u2611 Bean Temperature \u2611 Time").split("\u2611");
		// Any other part count means the translation lost a symbol. The English text is then split
		// on symbol plus space, giving "Mark events by ", "Bean Temperature " and "Time".
		if (markText.length != 3) {
			log.error("Inaccurate translation: " + Messages.m_("Mark events by \u2611 Bean Temperature \u2611 Time"));
			markText = "Mark events by \u2611 Bean Temperature \u2611 Time".split("\u2611 ");
		}
		markEventsPrefixLabel.setText(markText[0]);
		markEventsByTempRadio.setText(markText[1]);
		markEventsByTimeRadio.setText(markText[2]);

		// The sentence is split at the {0} placeholder so the number field can sit between the
		// checkbox text and the suffix. In the English text the placeholder comes last, and
		// String.split drops the trailing empty part. That leaves one part, so the suffix label
		// keeps its FXML text.
		String translation = Messages.m_("Show gas curve as comments when there are no more than {0}");
		String[] translationParts = translation.split("\\{0\\}");
		gasCurveAsCommentsCheckbox.setText(translationParts[0]);
		if (translationParts.length > 1) {
			gasCurveAsCommentsSuffixLabel.setText(translationParts[1]);
		}
		gasCurveAsCommentsField.disableProperty().bind(gasCurveAsCommentsCheckbox.selectedProperty().not());
		// The formatter holds the typed value as an Integer; getGasCurveAsCommentsThreshold reads
		// the number from it rather than from the text.
		gasCurveAsCommentsField.setTextFormatter(new TextFormatter<>(new IntegerStringConverter()));

		// Same split as above. The English text gives the checkbox everything before the
		// placeholder and the label " seconds"; the label is emptied when a translation has
		// nothing after the placeholder.
		String[] resetText = Messages.m_("Reset profile slider controls settings at end of roast cycle after {0} seconds").split("\\{0\\}");
		resetGasThresholdCheckbox.setText(resetText[0]);
		resetGasThresholdLabel.setText(resetText.length > 1 ? resetText[1] : "");
		resetGasThresholdField.setTextFormatter(new TextFormatter<>(new IntegerStringConverter()));

		// Thresholds are editable only while auto detection is on, and they follow the selected
		// temperature unit.
		startThresholdField.disableProperty().bind(partiallyDisabled.or(autoDetectionCheckbox.selectedProperty().not()));
		startThresholdField.unitProperty().bind(temperatureUnit);
		startThresholdField.enableUnitValueCoupling(true);

		endThresholdField.disableProperty().bind(partiallyDisabled.or(autoDetectionCheckbox.selectedProperty().not()));
		endThresholdField.unitProperty().bind(temperatureUnit);
		endThresholdField.enableUnitValueCoupling(true);

		// These compare the visible input text with the default text for the current unit. They
		// are re-evaluated on value changes only, so a unit switch alone does not refresh them.
		BooleanBinding startThresholdUnchanged = Bindings
				.createBooleanBinding(() -> getStartThresholdDefaultText().equals(startThresholdField.getInput().getText()),
						startThresholdField.valueProperty());
		BooleanBinding endThresholdUnchanged = Bindings
				.createBooleanBinding(() -> getEndThresholdDefaultText().equals(endThresholdField.getInput().getText()),
						endThresholdField.valueProperty());
		// Reset is offered only while auto detection is on, the window is not partially disabled
		// and at least one threshold differs from its default.
		resetThresholdButton.disableProperty().bind(partiallyDisabled
				.or(autoDetectionCheckbox.selectedProperty().not())
				.or(Bindings.and(startThresholdUnchanged, endThresholdUnchanged))
				);
		// The Y axis holds absolute temperatures and the RoR axis holds temperature differences.
		// That is why getDefault is called with relative false for the first and true for the
		// second.
		chartYAxisMinField.unitProperty().bind(temperatureUnit);
		chartYAxisMaxField.unitProperty().bind(temperatureUnit);
		chartRorMinField.unitProperty().bind(temperatureUnit);
		chartRorMaxField.unitProperty().bind(temperatureUnit);

		chartYAxisMinField.enableUnitValueCoupling(false);
		chartYAxisMaxField.enableUnitValueCoupling(false);
		chartRorMinField.enableUnitValueCoupling(true);
		chartRorMaxField.enableUnitValueCoupling(true);
		chartAxesChangedLabel.managedProperty().bind(chartAxesChangedLabel.visibleProperty());

		// The RoR interval needs a value before resetChartAxes, which unboxes it through getRor.
		// Setting it here fires the RoR listener with a null old value, so that listener changes
		// nothing. resetChangeLabels then hides the notice that resetChartAxes has just shown.
		rorComboBox.setValue(60);
		resetChartAxes();
		resetChangeLabels();

		// The button stays disabled while every axis holds its default. The defaults are 1020
		// seconds (17 minutes) on the X axis, the converted 45 and 275 on the Y axis, a relative 0
		// for the RoR minimum and 94 percent of the interval for the RoR maximum. The interval is
		// also in the dependency list because the RoR default depends on it.
		chartAxesResetButton.disableProperty().bind(Bindings.createBooleanBinding(() -> {
			if (1020L != getChartXAxis()) { return false; }
			if (getDefault(45.0, false) != getChartYAxisMin()) { return false; }
			if (getDefault(275.0, false) != getChartYAxisMax()) { return false; }
			if (getDefault(0.0, true) != getChartRorMin()) { return false; }
			int ror = rorComboBox.getValue();
			int rorMaxDefault = getDefault(MathUtil.roundHalfToEven(ror * 0.94, 0), true);
			if (rorMaxDefault != getChartRorMax()) { return false; }
			return true;
		},
				rorComboBox.valueProperty(), chartXAxisField.valueProperty(),
				chartYAxisMinField.valueProperty(), chartYAxisMaxField.valueProperty(),
				chartRorMinField.valueProperty(), chartRorMaxField.valueProperty()
				));


		// As with locales, the button cell and the list cells are separate MachineListCell
		// instances.
		Callback<ListView<Machine>, ListCell<Machine>> machineCellFactory = listView -> {
			return new MachineListCell();
		};
		machineComboBox.setButtonCell(machineCellFactory.call(null));
		machineComboBox.setCellFactory(machineCellFactory);

		// Each row renders a full configuration panel through ChannelListCell.
		channelView.setCellFactory(listView -> new ChannelListCell());
		channelView.setItems(channels);

		// These short placement words are translated together with a context string.
		qrCodeRadioTop.setText(Messages.c_("Option for placement of QR code", "Top"));
		qrCodeRadioBottom.setText(Messages.c_("Option for placement of QR code", "Bottom"));
		qrCodeRadioNone.setText(Messages.c_("Option for placement of QR code", "None"));

		printFontSizeComboBox.setItems(FXCollections.observableArrayList(Defaults.PRINT_FONT_SIZES));
		printFontSizeComboBox.setCellFactory(listView -> {
			return new RendererListCell<>(v -> v + " pt");
		});
		printFontSizeComboBox.setButtonCell(new RendererListCell<>(v -> v + " pt"));

		// The label editor previews the QR code at whatever position the radio group selects.
		printLabelEditor.qrCodePositionProperty()
			.bind(Bindings.createObjectBinding(
				() -> getPrintLabelQrCodePosition(),
				qrCodeToggleGroup.selectedToggleProperty())
			);

		// The first style is selected before the listener is added, so the listener does not run
		// for it and the editor keeps its starting style. User data CARD switches the editor to
		// its reduced style; every other value uses the full style.
		printLabelStyleToggleGroup.selectToggle(printLabelStyleToggleGroup.getToggles().get(0));
		printLabelStyleToggleGroup.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
			String labelStyle = printLabelStyleToggleGroup.getSelectedToggle().getUserData().toString();
			switch (labelStyle) {
			case "CARD":
				printLabelEditor.setReducedStyle(true);
				break;
			default:
				printLabelEditor.setReducedStyle(false);
				break;
			}
		});

		// On Windows the order of the buttons in the bar is reversed.
		if (SystemUtils.IS_OS_WINDOWS) {
			ArrayList<Node> buttons = new ArrayList<>(buttonBar.getChildren());
			Collections.reverse(buttons);
			buttonBar.getChildren().setAll(buttons);
		}

		// Radio buttons with the translate-userdata style class take their text from the
		// translated Unit named by their user data. User data that is not a Unit constant makes
		// valueOf throw.
		JavaFxUtil.newRecursiveChildrenStream(firstContentPane)
			.filter(n -> n instanceof RadioButton)
			.filter(n -> n.getStyleClass().contains("translate-userdata"))
			.forEach(n -> {
				RadioButton r = (RadioButton)n;
				r.setText(Messages.m_(Unit.valueOf(r.getUserData().toString())));
			});
	}

	public void setConnection(CsarConnection connection) {
		this.connection = connection;
	}

	public BooleanProperty showDemoOptionsProperty() {
		return showDemoOptions;
	}

	public boolean getShowDemoOptions() {
		return showDemoOptions.get();
	}

	public void setShowDemoOptions(boolean showDemoOptions) {
		this.showDemoOptions.set(showDemoOptions);
	}

	/**
	 * The index follows the tab order of the FXML tab pane.
	 */
	public void selectTab(int index) {
		preferencesPane.getSelectionModel().select(index);
	}

	/**
	 * Turns a Celsius default into the current unit as an integer. In Fahrenheit, Unit converts
	 * it, treating it as a temperature difference when relative is true, and the result is rounded
	 * half-even. In Celsius the value is simply truncated, so 56.4 gives 56.
	 */
	private int getDefault(Double defaultValue, boolean relative) {
		return Unit.FAHRENHEIT.equals(temperatureUnit.get())
				? Unit.FAHRENHEIT.from(new BigDecimal(defaultValue), Unit.CELSIUS, null, relative).setScale(0, RoundingMode.HALF_EVEN).intValue()
				: defaultValue.intValue();
	}

	/**
	 * Machines without a channel list are ignored. The id is recorded right after the asynchronous
	 * load starts, so choosing the same machine again while it loads does not start a second load.
	 */
	private void switchMachine(Machine selectedMachine) {
		if (selectedMachine == null || selectedMachine.getChannels() == null) {
			return;
		}
		if (!selectedMachine.getId().equals(_machineId)) {
			loadPreferences(selectedMachine, this::applyPreferences);
			_machineId = selectedMachine.getId();
		}
	}

	/**
	 * Shows an alert with an indeterminate bar (progress -1) while a task fetches the machine's
	 * preferences JSON through connection, which setConnection must have supplied. The consumer
	 * always runs on the FX thread. It receives the parsed preferences, null when none were found,
	 * or a fresh Preferences after failure or cancellation.
	 */
	private void loadPreferences(Machine selectedMachine, BiConsumer<Machine, Preferences> consumer) {
		log.info("Loading preferences for machine " + selectedMachine.getId());
		ProgressBar progressBar = new ProgressBar();
		progressBar.setProgress(-1d);
		Alert alert = new Alert(Alert.AlertType.NONE);
		alert.setResizable(false);
		alert.setHeaderText(Messages.m_("Loading machine preferences ..."));
		alert.getDialogPane().setMinWidth(300);
		alert.getDialogPane().getStylesheets().add(JavaFxController.STYLE_SHEET);
		alert.getDialogPane().setContent(progressBar);
		alert.getDialogPane().getButtonTypes().add(ButtonType.CANCEL);

		Task<Preferences> syncTask = new Task<Preferences>() {

			@Override
			protected Preferences call() throws Exception {
				String json = connection.


					loadPreferences(selectedMachine.getId());
				if (json != null) {
					log.info("Preferences loaded for machine " + selectedMachine.getId());
					JsonReader jsonReader = new JsonReader();
					// Parsing happens on the worker thread, so the FX thread only receives the
					// finished object.
					return jsonReader.readPreferences(new StringReader(json));
				} else {
					log.info("No preferences found for machine " + selectedMachine.getId());
				}
				return null;
			}
			@Override
			protected void done() {
				// done is not guaranteed to run on the FX thread, so closing the alert and calling
				// the consumer are both posted to it.
				Platform.runLater(alert::close);
				try {
					// get throws for a failed or cancelled task, which sends both cases to the
					// fallback below.
					Preferences preferences = get();

					Platform.runLater(() -> consumer.accept(selectedMachine, preferences));
				} catch (Exception ex) {
					log.error("Error loading preferences", ex);
					Platform.runLater(() -> consumer.accept(selectedMachine, new Preferences()));
				}
			}

			@Override
			protected void succeeded() {
				log.info("Loaded preferences");
			}

			@Override
			protected void cancelled() {
				log.info("Cancelled loading preferences");
			}

			@Override
			protected void failed() {
				if (log.isInfoEnabled()) {
					log.info("Error loading preferences: " + getException().getMessage());
				} else if (log.isDebugEnabled()) {
					log.debug("Error loading preferences", getException());
				}
			}
		};
		// Closing the alert, its Cancel button included, cancels the task. done then falls back to
		// empty preferences.
		alert.setOnCloseRequest((event) -> {
			syncTask.cancel(true);
		});
		// The executor is used once: shutdown lets the queued task finish and then releases the
		// thread.
		ExecutorService executor = Executors.newSingleThreadExecutor();
		executor.execute(syncTask);
		executor.shutdown();
		// The alert is centred over the window that holds the preferences pane, so the pane must
		// already be in a shown scene.
		JavaFxUtil.center((Stage)preferencesPane.getScene().getWindow(), alert).show();
	}
	/**
	 * Rebuilds the channel list from the machine's channel names, in their order. A name with a
	 * stored channel gets a clone of it; any other name gets a new default channel. New channels
	 * take the next index after the last one seen. For names a, b, c with only b stored at index
	 * 4, a gets 0, b keeps 4 and c gets 5.
	 */
	public void applyPreferences(Machine selectedMachine, Preferences preferences) {
		assert Platform.isFxApplicationThread();
		if (selectedMachine != null && selectedMachine.getChannels() != null) {
			// c counts every name and picks the palette colour by position; index numbers only the
			// newly created channels.
			int c = 0;
			int index = 0;

			Set<Channel> mergedChannels = new LinkedHashSet<>();
			for (String channelName : selectedMachine.getChannels()) {
				Channel channel = Optional.ofNullable(preferences)
						.map(Preferences::getChannels)
						.map(Collection::stream)
						.orElse(Stream.empty())
						.filter(cc -> channelName.equals(cc.getName()))
						.findFirst()
						.orElse(null);
				if (channel == null) {
					channel = new Channel(channelName);
					channel.setIndex(index++);

					// Bean temperature starts with RoR enabled. Names ending in control or
					// Control, after at least one other character, are shown on the chart only.
					if ("beanTemperature".equals(channelName)) {
						channel.setRorEnabled(true);
					} else if (channelName.matches(".+[cC]ontrol")) {
						channel.setVisibility(EnumSet.of(Channel.Visibility.CHART));
					}

					// Once c passes the palette length, new channels get no colour assigned here.
					if (c < Defaults.COLORS.length) {
						channel.setColor(Defaults.COLORS[c]);
					}
				} else {
					index = channel.getIndex() + 1;
					channel = channel.clone();
				}

				mergedChannels.add(channel);

				// For a channel with a source, that factory's entry in deviceParameters is
				// replaced by its parameters merged with the stored preferences.
				if (channel.getSourceFactory() != null) {
					MeasurementSourceFactory sourceFactory = RoastingIntelligenceApp.retrieveSingleton(channel.getSourceFactory());
					setDeviceParameters(channel.getSourceFactory(), preferences.merge(sourceFactory));
				}
				
				c++;
			}
			// setAll replaces the whole list in a single change.
			channels.setAll(mergedChannels);
		} else {
			channels.clear();
		}

		// This runs in both branches, so clearing the channels also disables flick prediction.
		flickPredictionPossible.set(checkGasEnabled());
	}

	/**
	 * Walks a tab's content. Section headings and nodes with the always-enabled style class are
	 * left alone. Scroll panes pass through to their content and non-empty grids to each child;
	 * any other node, other layout containers included, is switched as one node.
	 */
	private void setDisableRecursively(Node n, boolean disable) {
		if (n instanceof SeparatorHeading) {
			return;
		}
		if (n.getStyleClass().contains("always-enabled")) {
			return;
		}
		if (n instanceof ScrollPane) {
			ScrollPane s = (ScrollPane)n;
			setDisableRecursively(s.getContent(), disable);
			return;
		}
		if (n instanceof GridPane) {
			GridPane p = (GridPane)n;
			if (!p.getChildrenUnmodifiable().isEmpty()) {
				p.getChildrenUnmodifiable().forEach(c -> setDisableRecursively(c, disable));
				return;
			}
		}
		n.setDisable(disable);
	}

	/**
	 * The flag is stored first so the bound controls update, then each tab's content is walked.
	 */
	public void setDisablePartially(boolean disable) {
		partiallyDisabled.set(disable);
		preferencesPane.getTabs().forEach(t -> setDisableRecursively(t.getContent(), disable));
	}

	/**
	 * The default texts are whole numbers already converted to the current unit, so parseInt
	 * accepts them.
	 */
	@FXML
	public void resetThresholds() {
		setStartThreshold(Integer.parseInt(getStartThresholdDefaultText()));
		setEndThreshold(Integer.parseInt(getEndThresholdDefaultText()));
	}

	/**
	 * Uses the current unit and RoR interval, and always shows the changed notice, even when no
	 * value actually changed.
	 */
	@FXML
	public void resetChartAxes() {
		setChartXAxis(17 * 60);
		setChartYAxisMin(getDefault(45.0, false));
		setChartYAxisMax(getDefault(275.0, false));
		setChartRorMin(getDefault(0.0, true));
		setChartRorMax(getDefault(MathUtil.roundHalfToEven(getRor() * 0.94, 0), true));
		chartAxesChangedLabel.setVisible(true);
	}

	/**
	 * Defaults are stored in Celsius as differences, so Fahrenheit uses the relative conversion.
	 * The text is rounded half-even to an integer and made positive, which matches the positive
	 * values the threshold fields hold.
	 */
	private String getStartThresholdDefaultText() {
		BigDecimal startThreshold = Defaults.TEMPERATURE_DROP_START;
		if (Unit.FAHRENHEIT.equals(getTemperatureUnit())) {
			startThreshold = Unit.FAHRENHEIT.fromRelative(Defaults.TEMPERATURE_DROP_START, Unit.CELSIUS);
		}
		return startThreshold.setScale(0, RoundingMode.HALF_EVEN).abs().toString();
	}

	private String getEndThresholdDefaultText() {
		BigDecimal endThreshold = Defaults.TEMPERATURE_DROP_END;
		if (Unit.FAHRENHEIT.equals(getTemperatureUnit())) {
			endThreshold = Unit.FAHRENHEIT.fromRelative(Defaults.TEMPERATURE_DROP_END, Unit.CELSIUS);
		}
		return endThreshold.setScale(0, RoundingMode.HALF_EVEN).abs().toString();
	}

	/**
	 * Restores only the unit choices; every other setting keeps its value.
	 */
	public void reset() {
		setWeightUnit(Unit.KG);
		setTemperatureUnit(Unit.CELSIUS);
		setPressureUnit(Unit.KILOPASCAL);
		setRoastValueUnit(Unit.AGTRON_GOURMET);
		setRoastValue2Unit(Unit.AGTRON_GOURMET);
	}

	/**
	 * Hides both change notices. Callers use it after filling the window so that loading values
	 * does not count as a change.
	 */
	public void resetChangeLabels() {
		localeChangedLabel.setVisible(false);
		chartAxesChangedLabel.setVisible(false);
	}

	public void setResetHintsHandler(EventHandler<ActionEvent> resetHintsHandler) {
		resetHintsButton.setOnAction(resetHintsHandler);
	}

	public void setSaveHandler(EventHandler<ActionEvent> saveHandler) {
		saveButton.setOnAction(saveHandler);
	}

	public void setCancelHandler(EventHandler<ActionEvent> cancelHandler) {
		cancelButton.setOnAction(cancelHandler);
	}

	/**
	 * Unit toggles store the enum constant name as user data. This getter and the similar ones
	 * below need a selected toggle.
	 */
	public Unit getWeightUnit() {
		return Unit.valueOf(weightUnitToggleGroup.getSelectedToggle().getUserData().toString());
	}

	public void setWeightUnit(Unit unit) {
		JavaFxUtil.selectToggle(weightUnitToggleGroup, unit.name());
	}

	public ObjectProperty<Unit> temperatureUnitProperty() {
		return temperatureUnit;
	}

	public Unit getTemperatureUnit() {
		return Unit.valueOf(temperatureUnitToggleGroup.getSelectedToggle().getUserData().toString());
	}

	public void setTemperatureUnit(Unit unit) {
		JavaFxUtil.selectToggle(temperatureUnitToggleGroup, unit.name());
	}

	public Unit getPressureUnit() {
		return Unit.valueOf(pressureUnitToggleGroup.getSelectedToggle().getUserData().toString());
	}

	public void setPressureUnit(Unit unit) {
		JavaFxUtil.selectToggle(pressureUnitToggleGroup, unit.name());
	}

	public Smoothing getRorSmoothing() {
		return Smoothing.valueOf(rorSmoothingToggleGroup.getSelectedToggle().getUserData().toString());
	}

	public void setRorSmoothing(Smoothing smoothing) {
		JavaFxUtil.selectToggle(rorSmoothingToggleGroup, smoothing.name());
	}

	public int getRor() {
		return rorComboBox.getValue();
	}

	public void setRor(int ror) {
		rorComboBox.setValue(ror);
	}

	public Unit getRoastValueUnit() {
		return roastValueUnitComboBox.getValue();
	}

	public void setRoastValueUnit(Unit unit) {
		roastValueUnitComboBox.getSelectionModel().select(unit);
	}

	public Unit getRoastValue2Unit() {
		return roastValue2UnitComboBox.getValue();
	}

	public void setRoastValue2Unit(Unit unit) {
		roastValue2UnitComboBox.getSelectionModel().select(unit);
	}

	/**
	 * The SYSTEM_DEFAULT entry, matched by identity, stands for no explicit locale and is returned
	 * as null; setLocale maps null back to it.
	 */
	public Locale getLocale() {
		Locale locale = localeComboBox.getValue();
		return locale == LocaleListCell.SYSTEM_DEFAULT ? null : locale;
	}

	public void setLocale(Locale locale) {
		localeComboBox.setValue(locale != null ? locale : LocaleListCell.SYSTEM_DEFAULT);
	}

	/**
	 * User data TEMP, in any case, means marking by bean temperature; any other value means
	 * marking by time.
	 */
	public boolean isCommentingByTempEnabled() {
		return "TEMP".equalsIgnoreCase(markEventsToggleGroup.getSelectedToggle().getUserData().toString());
	}

	public void setCommentingByTempEnabled(boolean commentingByTempEnabled) {
		JavaFxUtil.selectToggle(markEventsToggleGroup, commentingByTempEnabled ? "TEMP" : "TIME");
	}

	public AppModel.TimerType getTimerType() {
		return AppModel.TimerType.valueOf(timerToggleGroup.getSelectedToggle().getUserData().toString());
	}

	/**
	 * A null timer type selects the default timer type from Defaults.
	 */
	public void setTimerType(AppModel.TimerType timerType) {
		JavaFxUtil.selectToggle(timerToggleGroup, timerType != null ? timerType.name() : Defaults.TIMER_TYPE.name());
	}

	public boolean isSoundAlarmOnEventsEnabled() {
		return soundAlarmOnEventsCheckbox.isSelected();
	}

	public void setSoundAlarmOnEventsEnabled(boolean soundAlarmOnEventsEnabled) {
		soundAlarmOnEventsCheckbox.setSelected(soundAlarmOnEventsEnabled);
	}

	public boolean isStopRoastingConfirmationEnabled() {
		return stopRoastingConfirmationCheckbox.isSelected();
	}

	public void setStopRoastingConfirmationEnabled(boolean stopRoastingConfirmationEnabled) {
		stopRoastingConfirmationCheckbox.setSelected(stopRoastingConfirmationEnabled);
	}
	
	public boolean isCurvePredictionEnabled() {
		return curvePredictionCheckbox.isSelected();
	}

	public void setCurvePredictionEnabled(boolean curvePredictionEnabled) {
		curvePredictionCheckbox.setSelected(curvePredictionEnabled);
	}

	public boolean isFirstCrackPredictionEnabled() {
		return firstCrackPredictionCheckbox.isSelected();
	}

	public void setFirstCrackEnabled(boolean firstCrackPredictionEnabled) {
		firstCrackPredictionCheckbox.setSelected(firstCrackPredictionEnabled);
	}

	public boolean isFlickPredictionEnabled() {
		return flickPredictionCheckbox.isSelected();
	}

	public void setFlickPredictionEnabled(boolean flickPredictionEnabled) {
		flickPredictionCheckbox.setSelected(flickPredictionEnabled);
	}

	public boolean isBetweenBatchProtocolEnabled() {
		return betweenBatchProtocolCheckbox.isSelected();
	}

	public void setBetweenBatchProtocolEnabled(boolean betweenBatchProtocolEnabled) {
		betweenBatchProtocolCheckbox.setSelected(betweenBatchProtocolEnabled);
	}

	public boolean isReplayEnabled() {
		return replayEnabledCheckbox.isSelected();
	}

	public void setReplayEnabled(boolean replayEnabled) {
		replayEnabledCheckbox.setSelected(replayEnabled);
	}

	/**
	 * Returns -1 when the checkbox is unticked; otherwise it returns the number held by the
	 * field's integer formatter.
	 */
	public int getResetGasThreshold() {
		return resetGasThresholdCheckbox.isSelected() ? (Integer) resetGasThresholdField.getTextFormatter().getValue() : -1;
	}

	/**
	 * Any negative value unticks the checkbox and shows -1 in the field. Values of 0 and above
	 * tick it and show the number, so 0 counts as a real threshold here.
	 */
	public void setResetGasThreshold(int resetGasThreshold) {
		if (resetGasThreshold >= 0) {
			resetGasThresholdCheckbox.setSelected(true);
			resetGasThresholdField.setText(String.valueOf(resetGasThreshold));
		} else {
			resetGasThresholdCheckbox.setSelected(false);
			resetGasThresholdField.setText(String.valueOf(-1));
		}
	}

	public boolean isEventAutoMarkingEnabled() {
		return eventAutoMarkingCheckbox.isSelected();
	}

	public void setEventAutoMarkingEnabled(boolean eventAutoMarkingEnabled) {
		eventAutoMarkingCheckbox.setSelected(eventAutoMarkingEnabled);
	}

	public boolean isAutoDetectionEnabled() {
		return autoDetectionCheckbox.isSelected();
	}

	public void setAutoDetectionEnabled(boolean autoDetectionEnabled) {
		autoDetectionCheckbox.setSelected(autoDetectionEnabled);
	}

	/**
	 * The field holds the positive size of the drop and the getter negates it.
	 * setStartThreshold(-5) shows 5 and getStartThreshold then returns -5; a positive argument
	 * also comes back negative.
	 */
	public int getStartThreshold() {
		return -startThresholdField.getValue().intValue();
	}

	public void setStartThreshold(int autoDetectionStartThreshold) {
		startThresholdField.setValue(Math.abs(autoDetectionStartThreshold));
	}

	public int getEndThreshold() {
		return -endThresholdField.getValue().intValue();
	}

	public void setEndThreshold(int autoDetectionEndThreshold) {
		endThresholdField.setValue(Math.abs(autoDetectionEndThreshold));
	}

	/**
	 * The time editor works in milliseconds and this getter and setter work in seconds: 1020
	 * seconds are held as 1020000.
	 */
	public long getChartXAxis() {
		return chartXAxisField.getValue() / 1000;
	}

	public void setChartXAxis(long chartXAxis) {
		chartXAxisField.setValue(chartXAxis * 1000);
	}

	public int getChartYAxisMin() {
		return chartYAxisMinField.getValue().intValue();
	}

	public void setChartYAxisMin(int chartYAxisMin) {
		chartYAxisMinField.setValue(chartYAxisMin);
	}

	public int getChartYAxisMax() {
		return chartYAxisMaxField.getValue().intValue();
	}

	public void setChartYAxisMax(int chartYAxisMax) {
		chartYAxisMaxField.setValue(chartYAxisMax);
	}

	public int getChartRorMin() {
		return chartRorMinField.getValue().intValue();
	}

	public void setChartRorMin(int chartRorMin) {
		chartRorMinField.setValue(chartRorMin);
	}

	public int getChartRorMax() {
		return chartRorMaxField.getValue().intValue();
	}

	public void setChartRorMax(int chartRorMax) {
		chartRorMaxField.setValue(chartRorMax);
	}

	public boolean isReferenceCommentHistoryHidden() {
		return referenceCommentHistoryHiddenCheckbox.isSelected();
	}

	public void setReferenceCommentHistoryHidden(boolean hideReferenePastComments) {
		referenceCommentHistoryHiddenCheckbox.setSelected(hideReferenePastComments);
	}

	/**
	 * Unticked means -1; ticked returns the formatter's Integer.
	 */
	public int getGasCurveAsCommentsThreshold() {
		if (gasCurveAsCommentsCheckbox.isSelected()) {
			return (Integer) gasCurveAsCommentsField.getTextFormatter().getValue();
		}
		return -1;
	}

	/**
	 * Unlike the reset threshold, only values above 0 tick the box here. Zero or less unticks it
	 * and refills the field with 25, so ticking it again offers a starting value.
	 */
	@SuppressWarnings("unchecked")
	public void setGasCurveAsCommentsThreshold(int gasCurveAsCommentsThreshold) {
		TextFormatter<Integer> formatter = (TextFormatter<Integer>) gasCurveAsCommentsField.getTextFormatter();
		if (gasCurveAsCommentsThreshold > 0) {
			gasCurveAsCommentsCheckbox.setSelected(true);
			formatter.setValue(gasCurveAsCommentsThreshold);
		} else {
			gasCurveAsCommentsCheckbox.setSelected(false);
			formatter.setValue(25);
		}
	}

	public String[] getEnabledEventsSidebar() {
		return commentsCustomizationTable.getEnabledEventsSidebar();
	}

	public void setEnabledEventsSidebar(String... events) {
		commentsCustomizationTable.setEnabledEventsSidebar(events);
	}

	public String[] getEnabledEventsChart() {
		return commentsCustomizationTable.getEnabledEventsChart();
	}

	public void setEnabledEventsChart(String... events) {
		commentsCustomizationTable.setEnabledEventsChart(events);
	}

	public String[] getEnabledEventsPopup() {
		return commentsCustomizationTable.getEnabledEventsPopup();
	}

	public void setEnabledEventsPopup(String... events) {
		commentsCustomizationTable.setEnabledEventsPopup(events);
	}

	/**
	 * Maps the two pre-fill switches to the keys gas and airflow, in that order.
	 */
	public Set<String> getPreFills() {
		Set<String> preFills = new LinkedHashSet<>();
		if (commentsCustomizationTable.isGasPreFillEnabled()) {
			preFills.add("gas");
		}
		if (commentsCustomizationTable.isAirflowPreFillEnabled()) {
			preFills.add("airflow");
		}
		return preFills;
	}

	public int getNumCommentsSidebar() {
		return commentsCustomizationTable.getNumCommentsSidebar();
	}

	public void setNumCommentsSidebar(int numCommentsSidebar) {
		commentsCustomizationTable.setNumCommentsSidebar(numCommentsSidebar);
	}

	/**
	 * Keys other than gas and airflow in the set are ignored.
	 */
	public void setPreFills(Set<String> preFills) {
		commentsCustomizationTable.setGasPreFillEnabled(preFills.contains("gas"));
		commentsCustomizationTable.setAirflowPreFillEnabled(preFills.contains("airflow"));
	}

	/**
	 * The action handler is removed while the items are replaced, so the swap does not call
	 * switchMachine; it is then installed again.
	 */
	public void setMachines(Collection<Machine> machines) {
		machineComboBox.setOnAction(null);
		machineComboBox.setItems(FXCollections.observableArrayList(machines));
		machineComboBox.setOnAction(e -> switchMachine(machineComboBox.getValue()));
	}

	public Machine getMachine() {
		return machineComboBox.getSelectionModel().getSelectedItem();
	}

	public void setMachine(Machine machine) {
		machineComboBox.getSelectionModel().select(machine);
	}

	public boolean getTimeLapseEnabled() {
		return timeLapseCheckBox.isSelected();
	}

	public void setTimeLapseEnabled(boolean timeLapseEnabled) {
		timeLapseCheckBox.setSelected(timeLapseEnabled);
	}

	/**
	 * Returns a new set, so callers cannot change the list behind the view, though they share the
	 * channel objects.
	 */
	public Collection<Channel> getChannels() {
		return new LinkedHashSet<>(channels);
	}

	public void setChannels(Collection<Channel> channels) {
		this.channels.setAll(channels);
	}

	/**
	 * Never returns null; a class without an entry gets an empty set.
	 */
	public Set<SourceParameter> getDeviceParameters(Class<? extends MeasurementSourceFactory> sourceFactoryClass) {
		if (deviceParameters.containsKey(sourceFactoryClass)) {
			return deviceParameters.get(sourceFactoryClass); 
		}
		return Collections.<SourceParameter>emptySet();
	}

	public void setDeviceParameters(Class<? extends MeasurementSourceFactory> sourceFactory, Set<SourceParameter> parameters) {
		deviceParameters.put(sourceFactory, parameters);
	}

	public Integer getPrintFontSize() {
		return printFontSizeComboBox.getValue();
	}

	public void setPrintLabelFontSize(Integer printFontSize) {
		printFontSizeComboBox.setValue(printFontSize);
	}

	public String getPrintLabelStyle() {
		return printLabelStyleToggleGroup.getSelectedToggle().getUserData().toString();
	}

	/**
	 * The selection runs later on the FX thread, and null selects DEFAULT. The change fires the
	 * style listener added in initialize.
	 */
	public void setPrintLabelStyle(String printLabelTemplate) {
		Platform.runLater(() -> JavaFxUtil.selectToggle(printLabelStyleToggleGroup, printLabelTemplate != null ? printLabelTemplate : "DEFAULT"));
	}

	public Map<String, String> getPrintLabelMapping() {
		return printLabelEditor.getLabelMapping();
	}

	/**
	 * Also deferred with runLater, so a getPrintLabelMapping call made right after this can still
	 * see the old mapping.
	 */
	public void setPrintLabelMapping(Map<String, String> printLabelMapping) {
		Platform.runLater(() -> {
			printLabelEditor.setLabelMapping(printLabelMapping);
		});
	}

	public RoastLabel.QrCodePosition getPrintLabelQrCodePosition() {
		return RoastLabel.QrCodePosition.valueOf(qrCodeToggleGroup.getSelectedToggle().getUserData().toString());
	}

	public void setPrintLabelQrCodePosition(RoastLabel.QrCodePosition qrCodePosition) {
		JavaFxUtil.selectToggle(qrCodeToggleGroup, qrCodePosition.name());
	}

	public void setPrintFunction(BiConsumer<AppModel, Roast> printFunction) {
		this.printFunction = printFunction;
	}

	/**
	 * Builds a throwaway model that holds the current print settings and sample data. It has
	 * machine 1, profile 1 and lot 1, which is a blend of lots 2 and 3 at 4 kg and 2 kg.
	 */
	private AppModel createPreviewModel() throws URISyntaxException {
        AppModel model = new AppModel(new Version("99.0"));
        model.getPreferences().setPrintFontSize(getPrintFontSize());
        model.getPreferences().setPrintQrCodePosition(getPrintLabelQrCodePosition());
        model.getPreferences().setPrintLabelStyle(getPrintLabelStyle());
        model.getPreferences().setPrintLabelMapping(printLabelEditor.getLabelMapping());
       
        Map<Long, Machine> machines = new HashMap<>();
        machines.put(1L, new Machine(1L, "", "", "Probat Probatone", null));
        model.setMachines(machines);
        
        Map<Long, Profile> profiles = new HashMap<>();
        profiles.put(1L, new Profile(1L, "Colombia Filter"));
        model.setProfiles(profiles);
        
		Map<Long, Lot> lots = new LinkedHashMap<>();
		Lot source1 = new Lot(2L, "Component #1");
		source1.setIdTag("PG-0001");
		lots.put(source1.getId(), source1);
		Lot source2 = new Lot(3L, "Component #2");
		source2.setIdTag("PG-0002");
		lots.put(source2.getId(), source2);
		Lot lot = new Lot(1L, "Colombia Blend");
		lot.setIdTag("PR-0123");
		lot.getSources().add(new LotTransaction(source1.getId(), new Measure(4, Unit.KG)));
		lot.getSources().add(new LotTransaction(source2.getId(), new Measure(2, Unit.KG)));
		lots.put(lot.getId(), lot);
        model.setLots(lots);

        return model;
	}

	/**
	 * Sample roast on lot 1 that lasts 720 seconds (12 minutes) and ends now. It goes from 6 kg
	 * down to 5.5 kg and has long notes to fill the label.
	 */
	private Roast createPreviewRoast(AppModel model) {
		Roast roast = new Roast();
        roast.setLot(model.getLots().get(1L));
        roast.setWorker("John Doe");
        roast.setMachine(1L);
        roast.setProfile(1L);
        roast.setEndDate(new Date());
        roast.setStartDate(new Date(roast.getEndDate().getTime() - 720 * 1000));
        roast.setStartWeight(new Measure(6, Unit.KG));
        roast.setEndWeight(new Measure(5.5, Unit.KG));
        roast.getMeasures().put("ambientTemperature", new Measure(18, Unit.CELSIUS));
        roast.getMeasures().put("roastValue", new Measure(83, Unit.AGTRON_COMMERCIAL));
        roast.setNotes("Lorem ipsum dolor sit amet, consectetur adipisici elit, sed eiusmod tempor incidunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquid ex ea commodi consequat.");
        return roast;
	}

    /**
     * Puts the default field layout from Defaults back into the label editor.
     */
    @FXML
    public void resetPrintLabel() {
    	printLabelEditor.setLabelMapping(Defaults.PRINT_LABEL_MAPPING);
    }

    /**
     * printFunction must be set through setPrintFunction before this runs.
     */
    @FXML
    public void printLabelPreview() throws URISyntaxException {
    	AppModel model = createPreviewModel();
    	Roast roast = createPreviewRoast(model);
    	printFunction.accept(model, roast);
    }

	/**
	 * Re-checks gas availability, then copies a non-control channel's colour to its control
	 * channel, found by appending Control to the name: editing gas recolours gasControl. The name
	 * is used as a regular expression. refresh is needed because only a channel object changed,
	 * not the list.
	 */
	@Override
	public void settingsChanged(Channel channel) {
		flickPredictionPossible.set(checkGasEnabled());

		if (!channel.getName().matches(".+[cC]ontrol")) {
			channels.stream()
				.filter(c -> c.getName().matches(channel.getName() + "Control"))
				.findFirst().ifPresent(c -> {
					c.setColor(channel.getColor());
					channelView.refresh();
				});
		}
	}
	
	/**
	 * True when any channel is active, named gas and has a source factory; flick prediction
	 * depends on this result.
	 */
	public boolean checkGasEnabled() {
		for (Channel channel : channels) {
			if (channel.isActive() && "gas".equals(channel.getName()) && channel.getSourceFactory() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Each cell owns one configuration panel that it reuses for whatever channel it shows, and the
	 * panel is given this controller as its listener.
	 */
	private class ChannelListCell extends ListCell<Channel> {

		private final ChannelConfigurationPanel channelPanel = new ChannelConfigurationPanel(PreferencesWindowController.this);

		private ChannelListCell() {
			getStylesheets().add(JavaFxController.STYLE_SHEET);

			// The panel's unit follows the window's temperature choice for the cell's whole life.
			channelPanel.temperatureUnitProperty().bind(temperatureUnit);
		}

		@Override
		protected void updateItem(Channel item, boolean empty) {
			super.updateItem(item, empty);
			setPadding(new Insets(0));

			// Empty cells reset the panel, so it carries no state over from the previous channel.
			if (empty || item == null) {
				channelPanel.reset();
				setGraphic(null);
			} else {
				// Choices are limited to factories that report a unit for this channel's name.
				// Demo factories appear only while showDemoOptions is on.
				Collection<MeasurementSourceFactory> selectableSourceFactories = sourceFactories.stream()
					.filter(sf -> showDemoOptions.get() || !(sf instanceof DemoSourceFactory))
					.filter(sf -> sf.getUnit(item.getName()) != null)
					.collect(Collectors.toList());

				channelPanel.init(item, selectableSourceFactories, deviceParameters);
				setGraphic(channelPanel);
			}
			setText(null);
		}
	}

	/**
	 * Orders locales case-insensitively by their display names in the default display locale.
	 */
	private class LocaleComparator implements Comparator<Locale> {
		@Override
		public int compare(Locale o1, Locale o2) {
			return o1.getDisplayName().compareToIgnoreCase(o2.getDisplayName());
		}
	}
}
