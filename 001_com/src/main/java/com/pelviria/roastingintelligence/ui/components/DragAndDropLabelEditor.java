package com.pelviria.roastingintelligence.ui.components;

import java.util.LinkedHashMap;
import java.util.Map;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.geometry.Insets;
import javafx.scene.control.Label;
import javafx.scene.input.ClipboardContent;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.util.Messages;

/**
 * Edits which roast field the printed label shows in which slot: fields are dragged from the
 * field list onto a slot of the label sketch, from slot to slot (the two swap) or back onto the
 * list (the slot is cleared). The sketch shows each slot under its name, the subdivisions of a
 * section in one row, and the QR code where its position says; the reduced (card) style shows
 * only the sections a card prints.
 */
public class DragAndDropLabelEditor extends HBox {

	private final Map<String, String> mapping = new LinkedHashMap<>();

	private final Map<String, Label> slotLabels = new LinkedHashMap<>();

	/** The sketch's row of each section, by section letter. */
	private final Map<String, HBox> sectionRows = new LinkedHashMap<>();

	private final ObjectProperty<RoastLabel.QrCodePosition> qrCodePosition = new SimpleObjectProperty<>(this, "qrCodePosition");

	private final Region topQrCode = createQrCodePlaceholder();

	private final Region bottomQrCode = createQrCodePlaceholder();

	private boolean reducedStyle = false;

	public DragAndDropLabelEditor() {
		getStyleClass().add("label-editor");
		setSpacing(12);

		FlowPane fields = new FlowPane(4, 4);
		fields.getStyleClass().add("label-editor__fields");
		fields.setPrefWrapLength(200);
		for (Map.Entry<String, String> field : RoastLabel.FIELDS.entrySet()) {
			Label chip = new Label(Messages.m_(field.getValue()));
			chip.getStyleClass().add("label-editor__field");
			chip.setOnDragDetected(e -> {
				Dragboard dragboard = chip.startDragAndDrop(TransferMode.COPY);
				ClipboardContent content = new ClipboardContent();
				content.putString(field.getKey());
				dragboard.setContent(content);
				e.consume();
			});
			fields.getChildren().add(chip);
		}
		// Dropping a slot's field on the list clears that slot.
		fields.setOnDragOver(e -> {
			if (e.getGestureSource() instanceof Label && slotOf(e.getGestureSource()) != null) {
				e.acceptTransferModes(TransferMode.MOVE);
			}
			e.consume();
		});
		fields.setOnDragDropped(e -> {
			String sourceSlot = slotOf(e.getGestureSource());
			if (sourceSlot != null) {
				mapping.remove(sourceSlot);
				updateSlots();
			}
			e.setDropCompleted(sourceSlot != null);
			e.consume();
		});

		VBox sketch = new VBox(2);
		sketch.getStyleClass().add("label-editor__label");
		sketch.setPadding(new Insets(6));
		sketch.setMinWidth(220);
		HBox.setHgrow(sketch, Priority.ALWAYS);
		sketch.getChildren().add(topQrCode);
		for (String slot : RoastLabel.SLOTS) {
			Label slotLabel = new Label();
			slotLabel.getStyleClass().add("label-editor__slot");
			if (slot.equals(RoastLabel.SLOTS[0])) {
				slotLabel.getStyleClass().add("label-editor__slot--title");
			}
			slotLabel.setMaxWidth(Double.MAX_VALUE);
			slotLabel.setPrefWidth(0);
			HBox.setHgrow(slotLabel, Priority.ALWAYS);
			slotLabel.setOnDragDetected(e -> {
				if (mapping.containsKey(slot)) {
					Dragboard dragboard = slotLabel.startDragAndDrop(TransferMode.MOVE);
					ClipboardContent content = new ClipboardContent();
					content.putString(mapping.get(slot));
					dragboard.setContent(content);
				}
				e.consume();
			});
			slotLabel.setOnDragOver(e -> {
				if (e.getGestureSource() != slotLabel && e.getDragboard().hasString()) {
					e.acceptTransferModes(TransferMode.COPY_OR_MOVE);
				}
				e.consume();
			});
			slotLabel.setOnDragDropped(e -> drop(slot, e));
			slotLabels.put(slot, slotLabel);
			sectionRows.computeIfAbsent(RoastLabel.sectionOf(slot), section -> {
				HBox row = new HBox(2);
				row.managedProperty().bind(row.visibleProperty());
				sketch.getChildren().add(row);
				return row;
			}).getChildren().add(slotLabel);
		}
		sketch.getChildren().add(bottomQrCode);
		qrCodePosition.addListener((observable, oldValue, newValue) -> updateQrCode());
		updateQrCode();
		updateSlots();

		getChildren().addAll(fields, sketch);
	}

	private static Region createQrCodePlaceholder() {
		Region qrCode = new Region();
		qrCode.getStyleClass().add("label-editor__qr-code");
		qrCode.setMinSize(40, 40);
		qrCode.setMaxSize(40, 40);
		qrCode.managedProperty().bind(qrCode.visibleProperty());
		return qrCode;
	}

	private String slotOf(Object node) {
		for (Map.Entry<String, Label> slot : slotLabels.entrySet()) {
			if (slot.getValue() == node) {
				return slot.getKey();
			}
		}
		return null;
	}

	private void drop(String slot, DragEvent e) {
		String field = e.getDragboard().getString();
		boolean known = RoastLabel.FIELDS.containsKey(field);
		if (known) {
			move(slotOf(e.getGestureSource()), slot, field);
		}
		e.setDropCompleted(known);
		e.consume();
	}

	/**
	 * Puts the field into the slot. Coming from another slot, that slot takes the field the
	 * target held (or is cleared).
	 */
	void move(String sourceSlot, String targetSlot, String field) {
		String replaced = mapping.put(targetSlot, field);
		if (sourceSlot != null && !sourceSlot.equals(targetSlot)) {
			if (replaced != null) {
				mapping.put(sourceSlot, replaced);
			} else {
				mapping.remove(sourceSlot);
			}
		}
		updateSlots();
	}

	private void updateSlots() {
		int i = 0;
		for (Map.Entry<String, Label> slot : slotLabels.entrySet()) {
			String field = mapping.get(slot.getKey());
			Label label = slot.getValue();
			label.setText(slot.getKey() + "  " + (field != null ? Messages.m_(RoastLabel.FIELDS.get(field)) : "\u2014"));
			label.getStyleClass().remove("label-editor__slot--empty");
			if (field == null) {
				label.getStyleClass().add("label-editor__slot--empty");
			}
			sectionRows.get(RoastLabel.sectionOf(slot.getKey())).setVisible(!reducedStyle || i < RoastLabel.CARD_SLOTS);
			i++;
		}
	}

	private void updateQrCode() {
		topQrCode.setVisible(qrCodePosition.get() == RoastLabel.QrCodePosition.TOP);
		bottomQrCode.setVisible(qrCodePosition.get() == RoastLabel.QrCodePosition.BOTTOM);
	}

	public ObjectProperty<RoastLabel.QrCodePosition> qrCodePositionProperty() {
		return qrCodePosition;
	}

	public void setReducedStyle(boolean reducedStyle) {
		this.reducedStyle = reducedStyle;
		updateSlots();
	}

	/**
	 * The slot-to-field mapping in slot order.
	 */
	public Map<String, String> getLabelMapping() {
		Map<String, String> result = new LinkedHashMap<>();
		for (String slot : RoastLabel.SLOTS) {
			if (mapping.containsKey(slot)) {
				result.put(slot, mapping.get(slot));
			}
		}
		return result;
	}

	/**
	 * Shows the mapping; slots and fields the label does not know are left out, null clears all.
	 */
	public void setLabelMapping(Map<String, String> labelMapping) {
		mapping.clear();
		if (labelMapping != null) {
			labelMapping.forEach((slot, field) -> {
				if (slotLabels.containsKey(slot) && RoastLabel.FIELDS.containsKey(field)) {
					mapping.put(slot, field);
				}
			});
		}
		updateSlots();
	}
}
