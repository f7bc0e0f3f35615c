package com.pelviria.roastingintelligence.ui.util;

import java.util.function.BiConsumer;

import javafx.event.EventHandler;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.controlsfx.control.PopOver;

/**
 * Opens a PopOver holding the content at the point of a click. It takes both the press and the
 * release of the primary button: a release away from its press is a drag (e.g. zooming a chart)
 * and opens nothing.
 */
public class PopOverHandler<T extends Node> implements EventHandler<MouseEvent> {

	/** How far, in pixels, the mouse may move between press and release of a click. */
	private static final double CLICK_TOLERANCE = 5;

	private final T content;

	private final BiConsumer<PopOverHandler<T>, Point2D> showAction;

	private PopOver popOver;

	private Point2D pressedAt;

	public PopOverHandler(T content, BiConsumer<PopOverHandler<T>, Point2D> showAction) {
		this.content = content;
		this.showAction = showAction;
	}

	@Override
	public void handle(MouseEvent event) {
		if (event.getButton() != MouseButton.PRIMARY) {
			return;
		}
		Point2D location = new Point2D(event.getScreenX(), event.getScreenY());
		if (MouseEvent.MOUSE_PRESSED.equals(event.getEventType())) {
			pressedAt = location;
		} else if (MouseEvent.MOUSE_RELEASED.equals(event.getEventType())) {
			if (pressedAt != null && pressedAt.distance(location) <= CLICK_TOLERANCE) {
				showAction.accept(this, location);
			}
			pressedAt = null;
		}
	}

	public T getContentNode() {
		return content;
	}

	/**
	 * Shows the content with the arrow pointing at the screen location.
	 */
	public void show(Stage owner, Point2D location) {
		if (popOver == null) {
			popOver = new PopOver(content);
			popOver.setAutoHide(true);
			popOver.setDetachable(false);
		}
		popOver.show(owner.getScene().getRoot(), location.getX(), location.getY());
	}

	public void hide() {
		if (popOver != null) {
			popOver.hide();
		}
	}
}
