package com.pelviria.roastingintelligence.ui.util;

import javafx.scene.Node;
import javafx.scene.shape.SVGPath;

/**
 * SVG icons, drawn on a 24 x 24 grid.
 */
public final class Svgs {

	/** A drum with a turning arrow. */
	public static final String DRUM_SPEED = "M12 4V1L16 5L12 9V6A6 6 0 1 0 18 12H20A8 8 0 1 1 12 4Z";

	/** Three streams of air. */
	public static final String AIRFLOW = "M3 7H14A2 2 0 1 0 12 5H10A4 4 0 1 1 14 9H3V7Z"
			+ "M3 11H19V13H3V11Z"
			+ "M3 15H15A4 4 0 1 1 11 19H13A2 2 0 1 0 15 17H3V15Z";

	private Svgs() {
	}

	/**
	 * An icon node for the path data; its colour comes from the style class "svg-icon".
	 */
	public static Node createSvgPath(String pathData) {
		SVGPath path = new SVGPath();
		path.setContent(pathData);
		path.getStyleClass().add("svg-icon");
		return path;
	}
}
