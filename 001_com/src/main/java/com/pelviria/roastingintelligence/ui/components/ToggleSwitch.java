/*
 * Implements an on/off switch as a control with its own skin: the on property holds the only
 * state, a primary click flips it, its invalidation sets the :on pseudo class for CSS, and the
 * skin listens to the same property to lay the thumb at the right end of the track when on and at
 * the left end when off.
 */
package com.pelviria.roastingintelligence.ui.components;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.css.PseudoClass;
import javafx.scene.control.Control;
import javafx.scene.control.Skin;
import javafx.scene.control.SkinBase;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.Region;

/**
 * An on/off switch: a track with a thumb that sits right while on. A click toggles it. Style class
 * "toggle-switch" with the children "track" and "thumb"; the pseudo class ":on" marks the on state.
 */
public class ToggleSwitch extends Control {

	private static final PseudoClass ON_PSEUDO_CLASS = PseudoClass.getPseudoClass("on");

	private final BooleanProperty on = new SimpleBooleanProperty(this, "on", false) {
		@Override
		protected void invalidated() {
			// Runs on every change, whether from a click, setOn or a binding, so the styling
			// follows the state; the initial false needs no pseudo class.
			pseudoClassStateChanged(ON_PSEUDO_CLASS, get());
		}
	};

	public ToggleSwitch() {
		getStyleClass().add("toggle-switch");
		addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
			// A click anywhere on the control counts; other mouse buttons and clicks while
			// disabled leave the state unchanged.
			if (event.getButton() == MouseButton.PRIMARY && !isDisabled()) {
				setOn(!isOn());
			}
		});
	}

	public final BooleanProperty onProperty() {
		return on;
	}

	public final boolean isOn() {
		return on.get();
	}

	public final void setOn(boolean on) {
		this.on.set(on);
	}

	@Override
	protected Skin<?> createDefaultSkin() {
		return new ToggleSwitchSkin(this);
	}

	/**
	 * Lays the thumb over the left or right end of the track.
	 */
	private static class ToggleSwitchSkin extends SkinBase<ToggleSwitch> {

		private final Region track = new Region();
		private final Region thumb = new Region();

		ToggleSwitchSkin(ToggleSwitch control) {
			super(control);
			track.getStyleClass().add("track");
			thumb.getStyleClass().add("thumb");
			track.setMinSize(36, 18);
			track.setPrefSize(36, 18);
			thumb.setMinSize(16, 16);
			thumb.setPrefSize(16, 16);
			getChildren().addAll(track, thumb);
			// The thumb's place is computed only during layout, so a state change must request a
			// new layout to move it.
			registerChangeListener(control.onProperty(), o -> control.requestLayout());
		}

		@Override
		protected void layoutChildren(double x, double y, double w, double h) {
			double trackWidth = snapSizeX(track.prefWidth(-1));
			double trackHeight = snapSizeY(track.prefHeight(-1));
			double trackY = y + (h - trackHeight) / 2;
			track.resizeRelocate(x, trackY, trackWidth, trackHeight);
			double thumbWidth = snapSizeX(thumb.prefWidth(-1));
			double thumbHeight = snapSizeY(thumb.prefHeight(-1));
			// With the default sizes, track 36 x 18 and thumb 16 x 16, the inset is 1, so the
			// thumb sits at x + 1 when off and at x + 19 when on, one pixel below the track's top.
			double inset = (trackHeight - thumbHeight) / 2;
			double thumbX = getSkinnable().isOn() ? x + trackWidth - thumbWidth - inset : x + inset;
			thumb.resizeRelocate(thumbX, trackY + inset, thumbWidth, thumbHeight);
		}

		@Override
		protected double computePrefWidth(double height, double top, double right, double bottom, double left) {
			// The thumb lies inside the track, so only the track sets the width.
			return left + track.prefWidth(-1) + right;
		}

		@Override
		protected double computePrefHeight(double width, double top, double right, double bottom, double left) {
			return top + Math.max(track.prefHeight(-1), thumb.prefHeight(-1)) + bottom;
		}

		/**
		 * Max size equals preferred size, so a parent never stretches the switch.
		 */
		@Override
		protected double computeMaxWidth(double height, double top, double right, double bottom, double left) {
			return computePrefWidth(height, top, right, bottom, left);
		}

		@Override
		protected double computeMaxHeight(double width, double top, double right, double bottom, double left) {
			return computePrefHeight(width, top, right, bottom, left);
		}
	}
}
