package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The flick prediction message over the chart. The top padding's height and the right padding's
 * width place the message at the plot area's right edge; the panel lets mouse events through to
 * the chart except on the message, which is shown only while it has a text.
 */
public class FlickPredictionPanel extends HBox {

	private final Label flickPredictionMessage = new Label();

	private final Region topPadding = new Region();

	private final Region rightPadding = new Region();

	public FlickPredictionPanel() {
		getStyleClass().add("flick-prediction-panel");
		setPickOnBounds(false);
		flickPredictionMessage.getStyleClass().add("flick-prediction-panel__message");
		flickPredictionMessage.setWrapText(true);
		flickPredictionMessage.setMinHeight(Region.USE_PREF_SIZE);
		flickPredictionMessage.visibleProperty().bind(flickPredictionMessage.textProperty().isNotEmpty());
		topPadding.setMouseTransparent(true);
		rightPadding.setMouseTransparent(true);
		VBox column = new VBox(topPadding, flickPredictionMessage);
		column.setPickOnBounds(false);
		getChildren().addAll(column, rightPadding);
	}

	/**
	 * The message label: the flick prediction listener sets its text (empty hides it).
	 */
	public Label getFlickPredictionMessage() {
		return flickPredictionMessage;
	}

	public Region getRightPadding() {
		return rightPadding;
	}

	public Region getTopPadding() {
		return topPadding;
	}
}
