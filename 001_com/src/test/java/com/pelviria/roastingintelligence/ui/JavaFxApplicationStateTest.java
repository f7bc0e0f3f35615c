/*
 * Checks that the roast-in-progress flag follows the phase. It turns true on leaving SETUP, stays
 * true through DETECTING, ROASTING and STOPPED, and turns false only when the phase goes back to
 * SETUP.
 */
package com.pelviria.roastingintelligence.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.pelviria.roastingintelligence.ui.JavaFxApplicationState.Phase;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class JavaFxApplicationStateTest {

	@Test
	void roastIsInProgressUntilBackToSetup() {
		JavaFxApplicationState state = new JavaFxApplicationState();
		List<Boolean> changes = new ArrayList<>();
		state.roastInProgressProperty().addListener((o, oldValue, newValue) -> changes.add(newValue));
		assertFalse(state.getRoastInProgress());
		state.setPhase(Phase.DETECTING);
		assertTrue(state.getRoastInProgress());
		state.setPhase(Phase.ROASTING);
		state.setPhase(Phase.STOPPED);
		assertTrue(state.getRoastInProgress());
		state.setPhase(Phase.SETUP);
		// The listener records only real changes, so exactly two entries prove that the middle
		// phases caused no extra notifications.
		assertEquals(List.of(true, false), changes);
	}
}
