package com.pelviria.roastingintelligence.ui.components;

import javafx.scene.layout.Region;

/**
 * The sync status indicator: a dot styled "status-dot--success" or "status-dot--error", plain
 * "status-dot" before the first status.
 */
public class StatusDot extends Region {

	public enum Status {
		SUCCESS, ERROR
	}

	public StatusDot() {
		getStyleClass().add("status-dot");
		setMinSize(10, 10);
		setPrefSize(10, 10);
		setMaxSize(10, 10);
	}

	public void setStatus(Status status) {
		getStyleClass().removeIf(s -> s.startsWith("status-dot--"));
		if (status != null) {
			getStyleClass().add("status-dot--" + status.name().toLowerCase());
		}
	}
}
