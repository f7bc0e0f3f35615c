package com.pelviria.roastingintelligence.ui.util;

import javafx.concurrent.Task;
import javafx.concurrent.Worker;
import javafx.scene.control.ProgressIndicator;
import javafx.stage.Popup;
import javafx.stage.Stage;

/**
 * A task that shows a progress indicator over the owner stage while it runs.
 */
public abstract class ProgressTask<V> extends Task<V> {

	private final Stage owner;

	private Popup popup;

	public ProgressTask(Stage owner) {
		this.owner = owner;
		// The state changes on the FX thread; overriding succeeded() or failed() keeps this.
		stateProperty().addListener((observable, oldState, newState) -> {
			if (newState == Worker.State.RUNNING) {
				showProgress();
			} else if (newState == Worker.State.SUCCEEDED || newState == Worker.State.FAILED || newState == Worker.State.CANCELLED) {
				hideProgress();
			}
		});
	}

	private void showProgress() {
		if (owner == null || !owner.isShowing()) {
			return;
		}
		ProgressIndicator indicator = new ProgressIndicator();
		indicator.progressProperty().bind(progressProperty());
		indicator.setPrefSize(60, 60);
		popup = new Popup();
		popup.getContent().add(indicator);
		popup.show(owner, owner.getX() + (owner.getWidth() - 60) / 2, owner.getY() + (owner.getHeight() - 60) / 2);
	}

	private void hideProgress() {
		if (popup != null) {
			popup.hide();
			popup = null;
		}
	}
}
