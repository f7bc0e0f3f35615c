package com.pelviria.roastingintelligence.ui;

import java.util.HashSet;
import java.util.Set;

import javafx.beans.binding.BooleanExpression;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.ObjectProperty;
import javafx.beans.property.ReadOnlyBooleanProperty;
import javafx.beans.property.ReadOnlyBooleanWrapper;
import javafx.beans.property.SimpleBooleanProperty;
import javafx.beans.property.SimpleObjectProperty;

/**
 * UI state shared by the parts of the controller: the roasting phase, the replay flags, the
 * selected schedule and the events that were marked automatically.
 */
public class JavaFxApplicationState {

	/**
	 * The phases of the main screen. A roast is in progress from detecting its start until it is
	 * saved or aborted (the finish panel of a stopped roast included).
	 */
	public enum Phase {
		SETUP, DETECTING, ROASTING, STOPPED
	}

	private final ObjectProperty<Phase> phase = new SimpleObjectProperty<>(Phase.SETUP);

	private final ReadOnlyBooleanWrapper roastInProgress = new ReadOnlyBooleanWrapper();

	private final BooleanProperty replayStarted = new SimpleBooleanProperty(false);

	private final BooleanProperty replaying = new SimpleBooleanProperty(false);

	private final BooleanProperty replayEnabled = new SimpleBooleanProperty(false);

	private final BooleanProperty replayAvailable = new SimpleBooleanProperty(false);

	private final BooleanProperty roastConsistent = new SimpleBooleanProperty(true);

	private final ObjectProperty<Long> scheduled = new SimpleObjectProperty<>();

	private final Set<String> autoMarkedEvents = new HashSet<>();

	public JavaFxApplicationState() {
		// Derived from the phase only: nothing sets it directly.
		roastInProgress.bind(phase.isNotEqualTo(Phase.SETUP));
	}

	public Phase getPhase() {
		return phase.get();
	}

	public void setPhase(Phase phase) {
		this.phase.set(phase);
	}

	public ObjectProperty<Phase> phaseProperty() {
		return phase;
	}

	public boolean getRoastInProgress() {
		return roastInProgress.get();
	}

	public ReadOnlyBooleanProperty roastInProgressProperty() {
		return roastInProgress.getReadOnlyProperty();
	}

	public BooleanExpression replayStartedProperty() {
		return replayStarted;
	}

	public void setReplayStarted(boolean replayStarted) {
		this.replayStarted.set(replayStarted);
	}

	public BooleanProperty replayingProperty() {
		return replaying;
	}

	public boolean isReplaying() {
		return replaying.get();
	}

	public void setReplaying(boolean replaying) {
		this.replaying.set(replaying);
	}

	public BooleanExpression replayEnabledProperty() {
		return replayEnabled;
	}

	public void setReplayEnabled(boolean replayEnabled) {
		this.replayEnabled.set(replayEnabled);
	}

	public BooleanProperty replayAvailableProperty() {
		return replayAvailable;
	}

	public void setRoastConsistent(boolean roastConsistent) {
		this.roastConsistent.set(roastConsistent);
	}

	public Long getScheduled() {
		return scheduled.get();
	}

	public void setScheduled(Long scheduled) {
		this.scheduled.set(scheduled);
	}

	public ObjectProperty<Long> scheduledProperty() {
		return scheduled;
	}

	public Set<String> getAutoMarkedEvents() {
		return autoMarkedEvents;
	}
}
