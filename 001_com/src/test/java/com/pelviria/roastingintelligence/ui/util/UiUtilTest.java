/*
 * Tests the pop-over mouse handler and the progress monitor. The handler's show callback records
 * where it was asked to open, so a press and release that barely move count as a click and a
 * longer move counts as a drag. The monitor gets a future that has already failed and must report
 * that same exception.
 */
package com.pelviria.roastingintelligence.ui.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.pelviria.roastingintelligence.ui.FxThread;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.geometry.Point2D;
import javafx.scene.control.Label;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class UiUtilTest {

	@BeforeAll
	static void startToolkit() {
		FxThread.start();
	}

	private static MouseEvent mouse(javafx.event.EventType<MouseEvent> type, double x, double y) {
		// Builds a primary-button event with click count 1, the same scene and screen coordinates
		// and stillSincePress false, so the handler has to judge a click by the distance moved.
		return new MouseEvent(type, x, y, x, y, MouseButton.PRIMARY, 1, false, false, false, false, true, false, false, false, false, false, null);
	}

	@Test
	void popOverOpensOnClickButNotOnDrag() {
		List<Point2D> shown = new ArrayList<>();
		PopOverHandler<Label> handler = new PopOverHandler<>(new Label(), (h, p) -> shown.add(p));
		// a drag (zooming the chart)
		handler.handle(mouse(MouseEvent.MOUSE_PRESSED, 100, 100));
		// The pointer moved 60 px across and 20 px down, so nothing must open.
		handler.handle(mouse(MouseEvent.MOUSE_RELEASED, 160, 120));
		// a click
		handler.handle(mouse(MouseEvent.MOUSE_PRESSED, 200, 50));
		// The pointer moved 2 px and 1 px, which counts as a click; the pop-over opens at the
		// release point 202, 51.
		handler.handle(mouse(MouseEvent.MOUSE_RELEASED, 202, 51));
		assertEquals(List.of(new Point2D(202, 51)), shown);
	}

	@Test
	void monitorFailsWithTheFuturesCause() throws Exception {
		IOException cause = new IOException("server gone");
		ProgressMonitor<String> monitor = new ProgressMonitor<>(null, CompletableFuture.failedFuture(cause));
		monitor.run();
		// assertSame requires the original cause itself, not a wrapper around it; the read runs on
		// the FX thread.
		assertSame(cause, FxThread.call(monitor::getException));
	}
}
