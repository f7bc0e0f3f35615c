package com.pelviria.roastingintelligence.ui.layout;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A caption above a percentage, e.g. the development time ratio.
 */
public class PercentageLabel extends VBox {

	private final Label caption = new Label();
	private final Label value = new Label();

	public PercentageLabel() {
		getStyleClass().add("percentage-label");
		caption.getStyleClass().add("percentage-label__caption");
		value.getStyleClass().add("percentage-label__value");
		getChildren().addAll(caption, value);
		setPercentage(0);
	}

	public String getText() {
		return caption.getText();
	}

	public void setText(String text) {
		caption.setText(text);
	}

	/**
	 * @param fraction the share, e.g. 0.225 is shown as 22.5 %
	 */
	public void setPercentage(double fraction) {
		value.setText(String.format("%.1f %%", fraction * 100));
	}
}
