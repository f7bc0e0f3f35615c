package com.pelviria.roastingintelligence.ui.layout;

import javafx.scene.control.Label;
import javafx.scene.layout.VBox;

/**
 * A timer of the main window: an optional caption above a time shown as minutes and seconds.
 */
public class TimerLabel extends VBox {

	private final Label caption = new Label();
	private final Label time = new Label();

	public TimerLabel() {
		getStyleClass().add("timer-label");
		caption.getStyleClass().add("timer-label__caption");
		time.getStyleClass().add("timer-label__time");
		// An empty caption takes no space.
		caption.visibleProperty().bind(caption.textProperty().isNotEmpty());
		caption.managedProperty().bind(caption.visibleProperty());
		getChildren().addAll(caption, time);
		setTime(0L);
	}

	public String getText() {
		return caption.getText();
	}

	public void setText(String text) {
		caption.setText(text);
	}

	/**
	 * @param ms the time in milliseconds; null shows a placeholder
	 */
	public void setTime(Long ms) {
		time.setText(ms != null ? format(ms) : "--:--");
	}

	/**
	 * Minutes and seconds, e.g. 754000 ms gives "12:34". Negative times get a leading minus.
	 */
	static String format(long ms) {
		long seconds = Math.abs(ms) / 1000;
		return String.format("%s%02d:%02d", ms < 0 ? "-" : "", seconds / 60, seconds % 60);
	}
}
