package com.pelviria.roastingintelligence.ui.components;

import com.pelviria.roastingintelligence.ui.JavaFxUtil;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;

/**
 * The live value of one channel in the status panel: the channel's name above its value, both in
 * the channel's colour. Compact fonts add the style class "channel-status-label--compact".
 */
public class ChannelStatusLabel extends VBox {

	private final Label valueLabel = new Label();

	public ChannelStatusLabel(Channel channel) {
		getStyleClass().add("channel-status-label");
		Label nameLabel = new Label(CommentLabel.idText(channel.getName()));
		nameLabel.getStyleClass().add("channel-status-label__name");
		valueLabel.getStyleClass().add("channel-status-label__value");
		if (channel.getColor() != null) {
			String color = "-fx-text-fill: #" + JavaFxUtil.colorToHexString(JavaFxUtil.convertAwtColor(channel.getColor())) + ";";
			nameLabel.setStyle(color);
			valueLabel.setStyle(color);
		}
		setValue(null);
		getChildren().addAll(nameLabel, valueLabel);
	}

	/**
	 * Null shows "--".
	 */
	public void setValue(Measure measure) {
		valueLabel.setText(measure != null ? RoastLabel.formatMeasure(measure) : "--");
	}

	public void setupFonts(boolean compact) {
		getStyleClass().remove("channel-status-label--compact");
		if (compact) {
			getStyleClass().add("channel-status-label--compact");
		}
	}
}
