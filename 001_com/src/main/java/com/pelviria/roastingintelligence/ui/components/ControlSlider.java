/*
 * Drives one device setting from a JavaFX panel that holds a vertical slider, plus and minus
 * buttons, a column of preset value buttons and an auto-mode toggle. setSource binds the panel
 * once to a MeasurementReaderWriter and a measurement name, then sets the range, the unit label
 * and the buttons. Slider moves reach the device through writeToDevice, which waits one second so
 * a burst of changes is written once. Readings come back through processControlValue and
 * processValue, which move the slider with isUserInput cleared so they are not written back. The
 * device is told to use auto mode by the value -1.
 */
package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;
import com.pelviria.roastingintelligence.ui.util.DoubleFunctionBinding;
import com.pelviria.roastingintelligence.ui.util.Svgs;
import com.pelviria.util.model.Unit;

import java.awt.Color;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicBoolean;

import javafx.animation.PauseTransition;
import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyDoubleWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.NodeOrientation;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.util.Duration;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.listener.SettingsListener;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.Messages;

public class ControlSlider extends VBox implements Initializable, SettingsListener {

	private static final Log log = LogFactory.getLog(ControlSlider.class);

	/**
	 * Format for a whole number plus unit; the default turns 50 into "50%", and setSource replaces
	 * it.
	 */
	private String pattern = "%d%%";

	@FXML
	private Slider slider;

	@FXML
	private VBox sliderButtonWrapperLeft;

	@FXML
	private VBox sliderButtonWrapperRight;

	@FXML
	private Button plusButton;

	@FXML
	private Button minusButton;

	@FXML
	private Label titleLabel;

	@FXML
	private VBox controllingPanel;

	@FXML
	private ToggleSwitch autoModeToggle;

	private final BooleanProperty configured = new SimpleBooleanProperty(false);

	private MeasurementReaderWriter measurementReaderWriter;

	private final StringProperty measurement = new SimpleStringProperty();

	/**
	 * Set when a user value is queued for the device and cleared once a reading matches it; while
	 * set, processControlValue does not move the slider.
	 */
	private final AtomicBoolean writeToDeviceIsPending = new AtomicBoolean(false);

	/**
	 * Cleared around programmatic slider or toggle changes so the listeners return early;
	 * getAndSet(true) in those listeners turns it back on for the next event.
	 */
	private final AtomicBoolean isUserInput = new AtomicBoolean(true);

	/**
	 * Whole-number value last chosen by the user, read by the debounce handler when it fires and
	 * compared with incoming readings.
	 */
	private BigDecimal pendingValueToWrite = null;

	private final StringProperty valueAsString = new SimpleStringProperty();

	private final SimpleBooleanProperty autoModePossible = new SimpleBooleanProperty(false);

	private final PauseTransition userInputDebouncePause = new PauseTransition(Duration.seconds(1));

	private final List<SliderButton> sliderButtons = new ArrayList<>();

	public ControlSlider() {
		JavaFxUtil.loadComponent(this);
	}

	public MeasurementReaderWriter getSource() {
		return measurementReaderWriter;
	}

	/**
	 * May be called only once, since a second call throws. The pattern puts a space before the
	 * unit unless the unit is PERCENT and doubles any % in the unit text, so a unit label U gives
	 * "%d U".
	 */
	public void setSource(MeasurementReaderWriter source, String measurement, Unit unit) {
		if (this.measurementReaderWriter != null) {
			throw new IllegalStateException("Control already initialized!");
		}
		this.measurementReaderWriter = source;
		this.measurement.set(measurement);
		this.pattern = "%d" + (Unit.PERCENT.equals(unit) ? "" : " ") + Messages.m_(unit).replace("%", "%%");

		// Range limits are cut to int, so the slider and all button values are whole numbers.
		init(source.getMinValue(measurement).intValue(), source.getMaxValue(measurement).intValue());

		// Registered after init so that setting min and max, which can shift the value, sends
		// nothing to the device.
		slider.valueProperty().addListener((observable, oldValue, newValue) -> {
			writeToDevice(newValue);
			highlightButtons(newValue);
		});
		// Every "Control" in the measurement name is removed before the title text is looked up.
		titleLabel.setText(Messages.m_(measurement.replaceAll("Control", "")));

		// Icon is chosen by name prefix; any name that starts with neither gas nor drumSpeed gets
		// the airflow icon.
		if (measurement.startsWith("gas")) {
			titleLabel.setGraphic(Svgs.createSvgPath("M17.6667 16.0889C17.6667 10.0444 12.3333 4 12.3333 4C12.3333 4 7 10.0444 7 16.0889C7 18.0444 8.77778 19.6444 11.2667 20C10.7333 18.5778 10.5556 16.9778 10.5556 16.4444C10.5556 12.8889 12.3333 9.33333 12.3333 9.33333C12.3333 9.33333 14.1111 12.8889 14.1111 16.4444C14.1111 16.9778 13.9333 18.5778 13.4 19.8222C15.8889 19.4667 17.6667 17.8667 17.6667 16.0889Z"));
		} else if (measurement.startsWith("drumSpeed")) {
			titleLabel.setGraphic(Svgs.createSvgPath(Svgs.DRUM_SPEED));
		} else {
			titleLabel.setGraphic(Svgs.createSvgPath(Svgs.AIRFLOW));
		}
	}

	public String getMeasurement() {
		return measurement.get();
	}

	public StringProperty measurementProperty() {
		return measurement;
	}

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// Binding managed to visible makes a hidden control take no layout space.
		managedProperty().bind(visibleProperty());
		plusButton.setGraphic(Svgs.createSvgPath("M18 10.8H13.2V6H10.8V10.8H6V13.2H10.8V18H13.2V13.2H18V10.8Z"));
		minusButton.setGraphic(Svgs.createSvgPath("M18 11H6V13.4H18V11Z"));
		autoModeToggle.visibleProperty().bind(autoModePossible);
		autoModeToggle.managedProperty().bind(autoModeToggle.visibleProperty());
		// Programmatic toggles return here. A user switching auto mode on writes -1, and switching
		// it off writes the current slider value so the device leaves auto mode at the shown
		// setting.
		autoModeToggle.onProperty().addListener((observable, oldValue, newValue) -> {
			if (!isUserInput.getAndSet(true)) {
				return;
			}
			/*
			 * Auto mode is indicated by writing -1
			 */
			if (newValue) {
				writeToDevice(-1);
			} else {
				writeToDevice(slider.getValue());
			}
		});
		// Title and slider panel stay disabled for as long as auto mode is on.
		titleLabel.disableProperty().bind(autoModeToggle.onProperty());
		controllingPanel.disableProperty().bind(autoModeToggle.onProperty());

		// Recomputed on each slider change, with the value cut to int before formatting.
		valueAsString.bind(Bindings.createStringBinding(() -> String.format(pattern, (int) slider.getValue()), slider.valueProperty()));
	}

	/**
	 * The label falls back to the bare number when the formatted text is longer than four
	 * characters, so a pattern "%d rpm" shows 50 rather than "50 rpm", while "100%" fits.
	 */
	private SliderButton createSliderButton(int value) {
		String buttonLabel = String.format(pattern, value);
		if (buttonLabel.length() > 4) {
			buttonLabel = String.valueOf(value);
		}
		SliderButton sliderButton = new SliderButton(value);
		sliderButton.getButton().setText(buttonLabel);
		// Setting the slider fires its value listener, so a button click is written to the device
		// like a drag.
		sliderButton.getButton().setOnAction(event -> {
			slider.setValue(value);
		});
		if (log.isDebugEnabled()) {
			sliderButton.addEventFilter(ActionEvent.ACTION, event -> {
				log.debug(String.format("Fired %s button %s", measurement.get(), ((SliderButton) event.getSource()).getValue()));
			});
		}
		return sliderButton;
	}

	/**
	 * Ticks of 1 with snapping keep user drags on whole numbers. The wrappers and button list are
	 * emptied before they are rebuilt.
	 */
	private void init(int min, int max) {
		slider.setDisable(false);
		slider.setMin(min);
		slider.setMax(max);
		slider.setMajorTickUnit(1);
		slider.setMinorTickCount(0);
		slider.setBlockIncrement(1);
		slider.setSnapToTicks(true);

		if (log.isDebugEnabled()) {
			slider.addEventFilter(MouseEvent.MOUSE_CLICKED, event -> {
				log.debug(String.format("Clicked %s slider", measurement.get()));
			});
			slider.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
				log.debug(String.format("Pressed key %s on %s slider", event.getCode(), measurement.get()));
			});
		}

		sliderButtonWrapperLeft.getChildren().clear();
		sliderButtonWrapperRight.getChildren().clear();
		sliderButtons.clear();

		/*
		 * In general, we would like to have a button per 5 values
		 */
		boolean buttonsLeftAndRight = min % 10 == 0 && max % 10 == 0;

		// Values are inserted from max down to min, so buttons appear top to bottom. If both
		// bounds are multiples of 10, there is a button every 5: multiples of 10 on the left and
		// the others on the right. If both bounds are only multiples of 5, there is a button every
		// 5, all on the left. Otherwise the step is (max-min)/8 with at least 1, so for 3..47 the
		// buttons are 47, 42, …, 12 and then min 3.
		Map<Integer, NodeOrientation> sliderButtonValues = new LinkedHashMap<>();
		if (buttonsLeftAndRight) {
			for (int i = max/5; i >= min/5; i--) {
				int value = i * 5;
				sliderButtonValues.put(value, value % 10 == 0 ? NodeOrientation.LEFT_TO_RIGHT : NodeOrientation.RIGHT_TO_LEFT);
			}

		} else if (min % 5 == 0 && max % 5 == 0) {
			for (int i = max/5; i >= min/5; i--) {
				int value = i * 5;
				sliderButtonValues.put(value, NodeOrientation.LEFT_TO_RIGHT);
			}

		} else {
			int diff = Math.max(1, (max - min) / 8);
			for (int i = max; i >= min + diff; i -= diff) {
				sliderButtonValues.put(i, NodeOrientation.LEFT_TO_RIGHT);
			}
			sliderButtonValues.put(min, NodeOrientation.LEFT_TO_RIGHT);
		}

		List<Region> leftSpacers = new ArrayList<>();
		List<Region> rightSpacers = new ArrayList<>();
		new ReadOnlyDoubleWrapper(40);
		// In the two-column layout for 0..20, the left column gets 20, spacer, 10, spacer, 0 and
		// the right column gets spacer, 15, spacer, 5, so each right button sits beside a left
		// spacer. No spacer follows the min button.
		for (Map.Entry<Integer, NodeOrientation> e : sliderButtonValues.entrySet()) {
			int value = e.getKey();
			SliderButton sliderButton = createSliderButton(value);
			if (NodeOrientation.RIGHT_TO_LEFT.equals(e.getValue())) {
				sliderButton.setNodeOrientation(NodeOrientation.RIGHT_TO_LEFT);
				sliderButton.getStyleClass().add("nodeorientation-rtl");
			}

			/*
			 * all odd numbers have a spacer on both sides
			 */
			Region spacer = new Region();
			spacer.setPadding(new Insets(0));
			if (NodeOrientation.RIGHT_TO_LEFT.equals(e.getValue())) {
				spacer.setMinHeight(2);
				spacer.setMaxHeight(Double.MAX_VALUE);
				VBox.setVgrow(spacer, Priority.ALWAYS);
				sliderButtonWrapperLeft.getChildren().add(spacer);
				sliderButtonWrapperRight.getChildren().add(sliderButton);
				leftSpacers.add(spacer);
			} else {
				sliderButtonWrapperLeft.getChildren().add(sliderButton);
				if (value > min) {
					if (buttonsLeftAndRight) {
						sliderButtonWrapperRight.getChildren().add(spacer);
						rightSpacers.add(spacer);
					} else {
						spacer.setMinHeight(2);
						spacer.setMaxHeight(Double.MAX_VALUE);
						VBox.setVgrow(spacer, Priority.ALWAYS);
						sliderButtonWrapperLeft.getChildren().add(spacer);
						leftSpacers.add(spacer);
					}
				}
			}
			sliderButtons.add(sliderButton);
		}

		// The i-th right spacer follows the i-th left spacer. The topmost one gets half its
		// partner's height, floored, so the first right button sits midway, and the others copy
		// the height exactly. The fixed 9 px spacer is placed above everything in the right
		// column.
		if (buttonsLeftAndRight) {
			Region halfSpacer = rightSpacers.get(0);

			for (int i = 0; i < leftSpacers.size(); i++) {
				Region leftSpacer = leftSpacers.get(i);
				Region rightSpacer = rightSpacers.get(i);
				if (leftSpacer == null || rightSpacer == null) {
					break;
				}
				if (rightSpacer == halfSpacer) {
					VBox.setVgrow(rightSpacer, Priority.NEVER);
					// grow dynamically to ensure equal (integer) heights
					rightSpacer.prefHeightProperty().bind(new DoubleFunctionBinding(leftSpacer.heightProperty().divide(2), Math::floor));
				} else {
					rightSpacer.prefHeightProperty().bind(leftSpacer.heightProperty());
					rightSpacer.minHeightProperty().bind(leftSpacer.heightProperty());
					rightSpacer.maxHeightProperty().bind(leftSpacer.heightProperty());
				}
			}
			// create spacer for divider
			Region fixedSpacer = new Region();
			fixedSpacer.setMinHeight(9);
			fixedSpacer.setPrefHeight(9);
			fixedSpacer.setMaxHeight(9);
			fixedSpacer.setPadding(new Insets(0));
			sliderButtonWrapperRight.getChildren().add(0, fixedSpacer);
		} else {
			// With a single column, every button gets the centered style instead of the left/right
			// styles.
			for (SliderButton sliderButton : sliderButtons) {
				sliderButton.getStyleClass().add("nodeorientation-ltr-centered");
			}
		}

		// Plus and minus move the value by one step of 1; like any slider change, this is written
		// to the device after the pause.
		plusButton.setOnAction(event -> {
			inc();
		});

		minusButton.setOnAction(event -> {
			dec();
		});

		if (log.isDebugEnabled()) {
			plusButton.addEventFilter(ActionEvent.ACTION, event -> {
				log.debug(String.format("Fired %s button %s", measurement.get(), plusButton.getText()));
			});
			minusButton.addEventFilter(ActionEvent.ACTION, event -> {
				log.debug(String.format("Fired %s button %s", measurement.get(), minusButton.getText()));
			});
		}
	}

	/**
	 * Skipped while the user drags, so only settled or programmatic values are marked. The button
	 * equal to the int value gets the selected class once and all others lose it; a value with no
	 * button clears every mark.
	 */
	private void highlightButtons(Number newValue) {
		if (slider.isValueChanging()) {
			/*
			 * only for programmatic changes
			 */
			return;
		}
		String selectedClass = "control-slider__btn-wrapper--selected";
		for (SliderButton sliderButton : this.sliderButtons) {
			if (sliderButton.getValue() == newValue.intValue()) {
				if (!sliderButton.getStyleClass().contains(selectedClass)) {
					sliderButton.getStyleClass().add(selectedClass);
				}
			} else {
				sliderButton.getStyleClass().remove(selectedClass);
			}
		}
	}

	public void inc() {
		slider.setValue(slider.getValue() + 1);
	}

	public void dec() {
		slider.setValue(slider.getValue() - 1);
	}

	/**
	 * Each call replaces the finish handler and restarts the one-second pause, so changes closer
	 * together than that produce one write of the last value. The value is rounded half up, so
	 * 42.5 is sent as 43.
	 */
	private void writeToDevice(Number newValue) {
		if (!isUserInput.getAndSet(true)) {
			return;
		}

		/*
		 * Write only the last setting
		 */
		writeToDeviceIsPending.set(true);
		pendingValueToWrite = toBigDecimal(newValue.doubleValue());

		userInputDebouncePause.setOnFinished(event -> {

			if (measurementReaderWriter == null) {
				log.error("Cannot write as source is not set for " + measurement.get());

			} else {
				double value = pendingValueToWrite.doubleValue();
				log.info("Writing " + measurement.get() + ": " + value);
				measurementReaderWriter.setValue(measurement.get(), value);
			}
		});
		userInputDebouncePause.playFromStart();
	}

	/**
	 * @return rounded and precision-safe instance
	 */
	private BigDecimal toBigDecimal(double value) {
		// Both pending values and readings pass through here, because BigDecimal.equals also
		// compares scale; -1.0 and -1 become equal only after both are set to scale 0.
		return new BigDecimal(value).setScale(0, RoundingMode.HALF_UP);
	}

	/**
	 * The flag is restored afterwards because an unchanged value fires no listener, and a flag
	 * left false would swallow the next real user change.
	 */
	private void setSliderWithoutDeviceWrite(double value) {
		isUserInput.set(false);
		slider.setValue(value);
		isUserInput.set(true);
	}

	/**
	 * True only when an active channel has this measurement's name, a source is set and the source
	 * lists the measurement among its configured channels.
	 */
	private boolean isVisible(AppModel appModel) {
		boolean visible = appModel.getActiveChannels().stream()
				.anyMatch(c -> c.getName().equals(measurement.get()));

		if (getSource() != null && visible) {
			/*
			 * check source settings
			 */
			visible &= getSource().getConfiguredChannels().contains(measurement.get());
			return visible;
		}
		return false;
	}

	public final ReadOnlyBooleanProperty configuredProperty() {
		return configured;
	}

	public boolean isConfigured() {
		return configured.get();
	}

	private String getPrimaryColorStyle(Color color) {
		return "-fx-color-primary: #" + JavaFxUtil.colorToHexString(JavaFxUtil.convertAwtColor(color));
	}

	@Override
	public void settingsChanged(AppModel appModel) {
		// Channel lookup and visibility run on the calling thread; property and style changes are
		// passed to the FX thread.
		Channel channel = appModel.getChannel(measurement.get());
		final boolean visible = isVisible(appModel);
		Platform.runLater(() -> {
			configured.setValue(visible);
			boolean possible = measurementReaderWriter != null && measurementReaderWriter.supportsAutoMode(measurement.get());
			autoModePossible.set(possible);
			String primaryColorStyle = getPrimaryColorStyle(channel.getColor());
			setStyle(primaryColorStyle);
		});
	}

	/**
	 * Both conditions are needed because the toggle can stay on while auto mode has been reported
	 * as impossible.
	 */
	public boolean isInAutoMode() {
		return autoModePossible.get() && autoModeToggle.isOn();
	}

	/**
	 * A null reading disables the whole control until a non-null one arrives. While a write is
	 * pending, the only effect of a reading is to end the pending state when it rounds to the
	 * pending value; the slider does not move. Otherwise, in auto mode any value other than
	 * exactly -1 turns the toggle off, and outside auto mode a value rounding to -1 turns it on;
	 * any other value moves the slider. None of these is written back.
	 */
	public void processControlValue(Measure measure) {
		if (measure == null) {
			setDisable(true);
			return;
		}

		if (isDisable()) {
			setDisable(false);
		}

		if (slider.isValueChanging()) {
			/*
			 * ignore input due to user interaction
			 */
			return;
		}

		if (writeToDeviceIsPending.get()) {

			BigDecimal receivedValue = toBigDecimal(measure.getAmount());

			if (receivedValue.equals(pendingValueToWrite)) {
				/*
				 * no longer pending
				 */
				writeToDeviceIsPending.set(false);
			}

		} else {
			double value = measure.getAmount();

			if (isInAutoMode()) {
				if (value != -1) {
					// The toggle listener sees the cleared flag and skips its write. The flag is
					// set again in case the toggle did not change and no listener ran.
					isUserInput.set(false);
					autoModeToggle.setOn(false);
					isUserInput.set(true);
				}
			} else {
				/*
				 * if (auto-mode is activated)
				 */
				if (toBigDecimal(value).equals(toBigDecimal(-1))) {
					isUserInput.set(false);
					autoModeToggle.setOn(true);
					isUserInput.set(true);

				} else {
					setSliderWithoutDeviceWrite(value);
				}
			}

		}
	}

	/**
	 * Only in auto mode does the slider follow the measured value, which the device sets itself,
	 * again without writing it back.
	 */
	public void processValue(Measure measure) {
		if (!isInAutoMode()) {
			return;
		}
		if (measure == null) {
			setDisable(true);
			return;
		}

		if (isDisable()) {
			setDisable(false);
		}

		setSliderWithoutDeviceWrite(measure.getAmount());
	}

	public StringProperty valueAsStringProperty() {
		return valueAsString;
	}

	public String getValueAsString() {
		return valueAsString.get();
	}

	public void setValueAsString(String valueAsString) {
		this.valueAsString.set(valueAsString);
	}

	public SimpleBooleanProperty autoModePossibleProperty() {
		return autoModePossible;
	}

}
