/*
 * Builds the label print dialogue from FXML-injected controls and hands the chosen printer,
 * orientation, size and unit to callers through getters and setters. initialize sets up renderers,
 * defaults and the unit listener. init(printers) must then fill the printer list, and the setOn
 * methods attach the button actions. Width and height live in two TextFormatters, so their values
 * are always in the unit currently selected, and switching the unit rewrites both.
 */
package com.pelviria.roastingintelligence.ui.layout;

import java.net.URL;
import java.util.Arrays;
import java.util.ResourceBundle;

import javafx.collections.ObservableSet;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.util.Callback;

import org.apache.commons.lang3.StringUtils;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.util.MathUtil;
import org.pelviria.roastingintelligence.util.Messages;

import com.pelviria.roastingintelligence.ui.util.RendererListCell;
import com.pelviria.roastingintelligence.ui.util.TranslatedListCell;
import com.pelviria.util.model.Unit;

/**
 * The label print dialogue: printer, orientation, label width and height in a unit, and the
 * buttons to switch to the system dialogue, to preview and to print.
 */
public class PrintWindowController implements Initializable {

	/** The units a label size can be given in; the first is preselected. */
	private static final Unit[] LABEL_UNITS = { Unit.MM, Unit.IN };

	@FXML
	private ComboBox<Printer> printerComboBox;

	@FXML
	private ComboBox<PageOrientation> orientationComboBox;

	@FXML
	private TextField widthField;

	@FXML
	private TextField heightField;

	@FXML
	private ComboBox<Unit> unitComboBox;

	@FXML
	private Button systemDialogueButton;

	@FXML
	private Button previewButton;

	@FXML
	private Button printButton;

	/**
	 * The formatters hold the typed sizes as Doubles; they start with no value, so getWidth and
	 * getHeight return null until a number is set or typed.
	 */
	private final TextFormatter<Double> width = new TextFormatter<>(new FinishPanel.NumberConverter());
	private final TextFormatter<Double> height = new TextFormatter<>(new FinishPanel.NumberConverter());

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		// The factory ignores its ListView argument, which is why it can be called with null to
		// make the button cell that renders the selected printer by name.
		Callback<ListView<Printer>, ListCell<Printer>> printerCellFactory = listView -> new RendererListCell<>(Printer::getName);
		printerComboBox.setButtonCell(printerCellFactory.call(null));
		printerComboBox.setCellFactory(printerCellFactory);

		Callback<ListView<PageOrientation>, ListCell<PageOrientation>> orientationCellFactory = listView -> new RendererListCell<>(
				PrintWindowController::toText);
		orientationComboBox.getItems().setAll(PageOrientation.values());
		orientationComboBox.setButtonCell(orientationCellFactory.call(null));
		orientationComboBox.setCellFactory(orientationCellFactory);
		orientationComboBox.setValue(PageOrientation.PORTRAIT);

		// Binding each field to its formatter makes getWidth and getHeight read the converted
		// value rather than raw text.
		widthField.setTextFormatter(width);
		heightField.setTextFormatter(height);

		unitComboBox.getItems().setAll(Arrays.asList(LABEL_UNITS));
		unitComboBox.setButtonCell(new TranslatedListCell<>());
		unitComboBox.setCellFactory(listView -> new TranslatedListCell<>());
		// The default unit is set before the listener is added, so this first selection converts
		// nothing.
		unitComboBox.setValue(LABEL_UNITS[0]);
		// The size keeps its length when the unit changes, e.g. 2 in becomes 51 mm.
		unitComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
			// Both units are needed for a conversion; clearing the unit or setting it from null
			// keeps the numbers as they are.
			if (oldValue != null && newValue != null) {
				width.setValue(convert(width.getValue(), oldValue, newValue));
				height.setValue(convert(height.getValue(), oldValue, newValue));
			}
		});
	}

	/**
	 * PORTRAIT and anything not listed fall to the default branch, so every orientation gets a
	 * text.
	 */
	private static String toText(PageOrientation orientation) {
		switch (orientation) {
		case LANDSCAPE:
			return Messages.c_("Orientation", "Landscape");
		case REVERSE_LANDSCAPE:
			return Messages.c_("Orientation", "Reverse landscape");
		case REVERSE_PORTRAIT:
			return Messages.c_("Orientation", "Reverse portrait");
		default:
			return Messages.c_("Orientation", "Portrait");
		}
	}

	/**
	 * A null size, such as an empty field, stays null instead of failing the conversion; other
	 * values go through Measure and are passed to roundHalfToEven with 2.
	 */
	private static Double convert(Double value, Unit from, Unit to) {
		if (value == null) {
			return null;
		}
		return MathUtil.roundHalfToEven(new Measure(value, from).toUnit(to).getAmount(), 2);
	}

	/**
	 * Refills the printer list sorted by name, ignoring case, and keeps the current printer if the
	 * new set still holds it; otherwise the first printer by name is chosen.
	 */
	public void init(ObservableSet<Printer> printers) {
		Printer selected = printerComboBox.getValue();
		printerComboBox.getItems().setAll(printers);
		printerComboBox.getItems().sort((p1, p2) -> StringUtils.compareIgnoreCase(p1.getName(), p2.getName()));
		if (selected != null && printers.contains(selected)) {
			printerComboBox.setValue(selected);
		} else if (!printerComboBox.getItems().isEmpty()) {
			printerComboBox.setValue(printerComboBox.getItems().get(0));
		}
	}

	public Printer getSelectedPrinter() {
		return printerComboBox.getValue();
	}

	public void setSelectedPrinter(Printer printer) {
		printerComboBox.setValue(printer);
	}

	public PageOrientation getOrientation() {
		return orientationComboBox.getValue();
	}

	public void setOrientation(PageOrientation orientation) {
		orientationComboBox.setValue(orientation);
	}

	public Double getWidth() {
		return width.getValue();
	}

	/**
	 * The value is taken in the unit that getUnit reports, not converted.
	 */
	public void setWidth(double value) {
		width.setValue(value);
	}

	public Double getHeight() {
		return height.getValue();
	}

	public void setHeight(double value) {
		height.setValue(value);
	}

	public Unit getUnit() {
		return unitComboBox.getValue();
	}

	/**
	 * Each setOn method replaces the button's previous handler rather than adding one.
	 */
	public void setOnSwitchToSystemDialogue(EventHandler<ActionEvent> handler) {
		systemDialogueButton.setOnAction(handler);
	}

	public void setOnPreview(EventHandler<ActionEvent> handler) {
		previewButton.setOnAction(handler);
	}

	public void setOnPrint(EventHandler<ActionEvent> handler) {
		printButton.setOnAction(handler);
	}
}
