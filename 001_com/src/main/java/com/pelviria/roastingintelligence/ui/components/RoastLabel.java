package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.binding.Bindings;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * The printable roast label. Its data maps label slots ({@link #SLOTS}) to the field shown there;
 * the entry {@link #QR_CODE} holds the QR code's content (its title names the
 * {@link QrCodePosition}) and {@link #LABEL_STYLE} the style ("DEFAULT" shows field titles,
 * "CARD" only the centred values of the first {@link #CARD_SLOTS} slots). Slot A is the title;
 * the filled subdivisions of a section (B.1, B.2, B.3) share its row, each title above its value, an
 * empty section takes no space. The content is never wider than the label.
 */
public class RoastLabel extends Region {

	/** The slots of a label, in print order: a lettered section or a numbered subdivision of one. */
	static final String[] SLOTS = { "A", "B.1", "B.2", "B.3", "C", "D.1", "D.2", "D.3", "E.1", "E.2", "E.3", "F" };

	/** The slots a card (reduced style) label shows: the sections A to C. */
	static final int CARD_SLOTS = 5;

	static final String QR_CODE = "qrCode";

	static final String LABEL_STYLE = "labelStyle";

	/** The fields a slot can show: field id to its (English) title. */
	static final Map<String, String> FIELDS = new LinkedHashMap<>();

	static {
		FIELDS.put("lot", "Lot");
		FIELDS.put("profile", "Profile");
		FIELDS.put("sourceLots", "Green lots");
		FIELDS.put("date", "Date");
		FIELDS.put("duration", "Duration");
		FIELDS.put("startWeight", "Start weight");
		FIELDS.put("weight", "Weight");
		FIELDS.put("weightLoss", "Weight loss");
		FIELDS.put("roastValue", "Roast value");
		FIELDS.put("roastValue2", "Roast value 2");
		FIELDS.put("ambientTemperature", "Ambient temperature");
		FIELDS.put("machine", "Machine");
		FIELDS.put("worker", "Roaster");
		FIELDS.put("notes", "Notes");
	}

	public enum QrCodePosition {
		TOP, BOTTOM, NONE
	}

	/**
	 * One shown field: its title and its text.
	 */
	public static class RoastLabelData {

		private final String title;

		private final String text;

		public RoastLabelData(String title, String text) {
			this.title = title;
			this.text = text;
		}

		public String getTitle() {
			return title;
		}

		public String getText() {
			return text;
		}
	}

	private final BorderPane content = new BorderPane();

	public RoastLabel(Map<String, RoastLabelData> data, QrCodeRenderer qrCodeRenderer) {
		getStyleClass().add("roast-label");
		boolean card = data.containsKey(LABEL_STYLE) && "CARD".equals(data.get(LABEL_STYLE).getText());
		if (card) {
			getStyleClass().add("roast-label--card");
		}

		VBox fields = new VBox();
		fields.getStyleClass().add("roast-label__fields");
		RoastLabelData title = data.get(SLOTS[0]);
		if (title != null) {
			Label titleLabel = new Label(title.getText());
			titleLabel.getStyleClass().add("roast-label__title");
			titleLabel.setWrapText(true);
			titleLabel.setMaxWidth(Double.MAX_VALUE);
			if (card) {
				titleLabel.setAlignment(Pos.CENTER);
			}
			fields.getChildren().add(titleLabel);
		}
		VBox lines = new VBox();
		lines.getStyleClass().add("roast-label__lines");
		HBox row = null;
		String section = null;
		boolean shared = false;
		for (int i = 1; i < (card ? CARD_SLOTS : SLOTS.length); i++) {
			RoastLabelData line = data.get(SLOTS[i]);
			if (line == null) {
				continue;
			}
			// A section's first filled slot opens its row; its filled subdivisions share it equally.
			if (!sectionOf(SLOTS[i]).equals(section)) {
				String rowSection = sectionOf(SLOTS[i]);
				section = rowSection;
				shared = Arrays.stream(SLOTS).filter(slot -> sectionOf(slot).equals(rowSection) && data.containsKey(slot)).count() > 1;
				row = new HBox(8);
				lines.getChildren().add(row);
			}
			Label value = new Label(line.getText());
			value.getStyleClass().add("roast-label__value");
			value.setWrapText(true);
			value.setMaxWidth(Double.MAX_VALUE);
			Region cell = value;
			if (card) {
				value.setAlignment(Pos.CENTER);
			} else {
				Label lineTitle = new Label(line.getTitle());
				lineTitle.getStyleClass().add("roast-label__field-title");
				if (shared) {
					// In a shared row the title stands above the value, so the values fit.
					cell = new VBox(lineTitle, value);
				} else {
					lineTitle.setMinWidth(Label.USE_PREF_SIZE);
					HBox.setHgrow(value, Priority.ALWAYS);
					cell = new HBox(4, lineTitle, value);
				}
			}
			cell.setPrefWidth(0);
			cell.setMaxWidth(Double.MAX_VALUE);
			HBox.setHgrow(cell, Priority.ALWAYS);
			row.getChildren().add(cell);
		}
		fields.getChildren().add(lines);
		// The fields never make the content wider than the label.
		fields.setMinWidth(0);
		content.setCenter(fields);

		RoastLabelData qrCode = data.get(QR_CODE);
		if (qrCode != null && qrCodeRenderer != null) {
			ImageView qrCodeView = new ImageView(qrCodeRenderer.render(qrCode.getText()));
			qrCodeView.getStyleClass().add("roast-label__qr-code");
			qrCodeView.setPreserveRatio(true);
			qrCodeView.setSmooth(false);
			// The code takes at most 40 % of the label's width or height, whichever is smaller.
			qrCodeView.fitWidthProperty().bind(Bindings.createDoubleBinding(
					() -> Math.min(getWidth(), getHeight()) * 0.4, widthProperty(), heightProperty()));
			if (QrCodePosition.TOP.name().equals(qrCode.getTitle())) {
				BorderPane.setAlignment(qrCodeView, Pos.TOP_RIGHT);
				BorderPane.setMargin(qrCodeView, new Insets(0, 0, 0, 4));
				content.setRight(qrCodeView);
			} else {
				BorderPane.setAlignment(qrCodeView, Pos.BOTTOM_RIGHT);
				BorderPane.setMargin(qrCodeView, new Insets(4, 0, 0, 0));
				content.setBottom(qrCodeView);
			}
		}
		getChildren().add(content);
	}

	/** The section of a slot: its letter. */
	static String sectionOf(String slot) {
		return slot.substring(0, 1);
	}

	@Override
	protected void layoutChildren() {
		Insets insets = getInsets();
		content.resizeRelocate(insets.getLeft(), insets.getTop(),
				getWidth() - insets.getLeft() - insets.getRight(), getHeight() - insets.getTop() - insets.getBottom());
	}

	@Override
	protected double computePrefWidth(double height) {
		return getInsets().getLeft() + content.prefWidth(-1) + getInsets().getRight();
	}

	@Override
	protected double computePrefHeight(double width) {
		return getInsets().getTop() + content.prefHeight(-1) + getInsets().getBottom();
	}

	/**
	 * The label data of a roast after the model's print preferences: the mapped fields per slot,
	 * the QR code (the roast's page on the server) unless its position is NONE, and the style.
	 */
	public static Map<String, RoastLabelData> toData(AppModel model, Roast roast) {
		Preferences preferences = model.getPreferences();
		Map<String, RoastLabelData> fields = fieldData(model, roast);
		Map<String, RoastLabelData> data = new LinkedHashMap<>();
		Map<String, String> mapping = preferences.getPrintLabelMapping() != null ? preferences.getPrintLabelMapping() : Defaults.PRINT_LABEL_MAPPING;
		for (String slot : SLOTS) {
			RoastLabelData field = mapping.get(slot) != null ? fields.get(mapping.get(slot)) : null;
			if (field != null) {
				data.put(slot, field);
			}
		}
		QrCodePosition position = preferences.getPrintQrCodePosition();
		if (position != null && position != QrCodePosition.NONE && roast.getLot() != null) {
			String uri = model.getUri().resolve(String.format("/r/roast/%s", roast.getLot().getId())).toString();
			data.put(QR_CODE, new RoastLabelData(position.name(), uri));
		}
		data.put(LABEL_STYLE, new RoastLabelData(null, preferences.getPrintLabelStyle() != null ? preferences.getPrintLabelStyle() : "DEFAULT"));
		return data;
	}

	/**
	 * Every field of the roast that has a value, keyed by field id in the order of {@link #FIELDS},
	 * with translated titles. Weights are shown in the preferred weight unit.
	 */
	static Map<String, RoastLabelData> fieldData(AppModel model, Roast roast) {
		Map<String, String> texts = new LinkedHashMap<>();
		if (roast.getLot() != null) {
			texts.put("lot", join(roast.getLot().getIdTag(), roast.getLot().getName()));
			texts.put("sourceLots", model.getSourceLotsInfo(roast));
		}
		Profile profile = roast.getProfile() != null ? model.getProfiles().get(roast.getProfile()) : null;
		if (profile != null) {
			texts.put("profile", profile.getName());
		}
		Date date = roast.getEndDate() != null ? roast.getEndDate() : roast.getStartDate();
		if (date != null) {
			texts.put("date", DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date));
		}
		if (roast.getStartDate() != null && roast.getEndDate() != null) {
			texts.put("duration", formatDuration(roast.getEndDate().getTime() - roast.getStartDate().getTime()));
		}
		Unit weightUnit = model.getPreferences().getWeightUnit();
		if (roast.getStartWeight() != null) {
			texts.put("startWeight", formatMeasure(roast.getStartWeight().toUnit(weightUnit)));
		}
		if (roast.getEndWeight() != null) {
			texts.put("weight", formatMeasure(roast.getEndWeight().toUnit(weightUnit)));
		}
		if (roast.getStartWeight() != null && roast.getEndWeight() != null && roast.getStartWeight().getAmount() > 0) {
			double start = roast.getStartWeight().getAmount();
			double loss = roast.getStartWeight().subtract(roast.getEndWeight()).getAmount() / start * 100;
			texts.put("weightLoss", formatMeasure(new Measure(loss, Unit.PERCENT)));
		}
		texts.put("roastValue", formatMeasure(roast.getMeasures().get("roastValue")));
		texts.put("roastValue2", formatMeasure(roast.getMeasures().get("roastValue2")));
		Measure ambient = roast.getMeasures().get("ambientTemperature");
		texts.put("ambientTemperature", formatMeasure(ambient != null ? ambient.toUnit(model.getPreferences().getPreferredUnit(ambient.getUnit())) : null));
		Machine machine = roast.getMachine() != null && model.getMachines() != null ? model.getMachines().get(roast.getMachine()) : null;
		if (machine != null) {
			texts.put("machine", machine.getName());
		}
		texts.put("worker", roast.getWorker());
		texts.put("notes", roast.getNotes());

		Map<String, RoastLabelData> fields = new LinkedHashMap<>();
		for (Map.Entry<String, String> field : FIELDS.entrySet()) {
			String text = texts.get(field.getKey());
			if (text != null && !text.isEmpty()) {
				fields.put(field.getKey(), new RoastLabelData(Messages.m_(field.getValue()), text));
			}
		}
		return fields;
	}

	private static String join(String first, String second) {
		if (first == null || first.isEmpty()) {
			return second;
		}
		return second == null || second.isEmpty() ? first : first + " / " + second;
	}

	/**
	 * The amount rounded to one decimal without trailing zeros, then the unit ("5.5 kg", "12 %"
	 * without the space: "12%"); null gives null.
	 */
	static String formatMeasure(Measure measure) {
		if (measure == null) {
			return null;
		}
		String amount = BigDecimal.valueOf(measure.getAmount()).setScale(1, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString();
		if (measure.getUnit() == null) {
			return amount;
		}
		return amount + (Unit.PERCENT.equals(measure.getUnit()) ? "" : " ") + Messages.m_(measure.getUnit());
	}

	/**
	 * Minutes and seconds, e.g. 720000 ms gives "12:00".
	 */
	static String formatDuration(long ms) {
		long seconds = Math.abs(ms) / 1000;
		return (ms < 0 ? "-" : "") + String.format("%d:%02d", seconds / 60, seconds % 60);
	}
}
