/*
 * Shows or clears a flick warning on each change of the curve it listens to. It takes the first
 * crack time from the first crack predictor and watches only from two minutes before that time
 * until the roast ends. The least-squares slope of the last 30 s is compared with that of the 30 s
 * before. A climbing slope gives the warning unless the latest gas value is below the last one
 * recorded at or before the start of the watch. The panel text is only touched when the message
 * changes.
 */
package com.pelviria.roastingintelligence.listener;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import java.util.SortedMap;

import javafx.application.Platform;
import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.CurveListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Roast;

import com.pelviria.roastingintelligence.ui.components.FlickPredictionPanel;

/**
 * Predicts a flick of the rate of rise around the first crack: when, from shortly before the
 * (predicted) first crack on, the rate of rise climbs again while the gas has not been lowered,
 * the panel shows a warning.
 */
public class FlickPredictionListener implements CurveListener {

    /** How long (ms) before the first crack the flick is watched for. */
    private static final long LEAD_TIME = 120000L;
    /** The window (ms) of each rate of rise compared. */
    private static final long ROR_WINDOW = 30000L;

    private final RoastingModel roastingModel;
    private final FirstCrackPredictionListener firstCrackPrediction;
    private final FlickPredictionPanel panel;
    private final BooleanProperty enabled = new SimpleBooleanProperty(true);
    /**
     * The last message passed to the panel; show compares against it to skip repeats. The empty
     * string means no warning is shown.
     */
    private volatile String message = "";

    /**
     * @throws IllegalArgumentException if the roast has no bean temperature or gas curve
     */
    public FlickPredictionListener(final RoastingManager roastingManager, final RoastingModel roastingModel,
            final FirstCrackPredictionListener firstCrackPrediction, final FlickPredictionPanel panel) {
        // Both curves must already exist when the listener is built, because curveChanged reads
        // the gas curve unguarded.
        if (!roastingModel.getCurves().containsKey(Roast.TEMPERATURE_CURVE) || !roastingModel.getCurves().containsKey("gas")) {
            throw new IllegalArgumentException("Flick prediction needs the bean temperature and gas curves");
        }
        this.roastingModel = roastingModel;
        this.firstCrackPrediction = firstCrackPrediction;
        this.panel = panel;
        this.enabled.addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                show("");
            }
        });
    }

    public BooleanProperty getSmartPredictionsEnabledProperty() {
        return this.enabled;
    }

    @Override
    public void curveChanged(final CurveModel source) {
        // The marked first crack time once marked, otherwise the predicted one, or null when
        // neither exists.
        final Long firstCrack = this.firstCrackPrediction.getPrediction();
        final SortedMap<Long, Double> values = source.getValues();
        if (!this.enabled.get() || firstCrack == null || values.isEmpty() || this.roastingModel.getEndDate() != null) {
            show("");
            return;
        }
        final long last = values.lastKey();
        // Example: with first crack at 600000 ms, watching starts at 480000 ms, and any earlier
        // curve end clears the warning.
        if (last < firstCrack - LEAD_TIME) {
            show("");
            return;
        }
        final Double ror = FirstCrackPredictionListener.slope(values.subMap(last - ROR_WINDOW, last + 1));
        // The window just before the latest one; each window needs at least two points, or its
        // slope is null and no warning is shown.
        final Double previousRor = FirstCrackPredictionListener.slope(values.subMap(last - 2 * ROR_WINDOW, last - ROR_WINDOW + 1));
        final SortedMap<Long, Double> gas = this.roastingModel.getCurves().get("gas").getValues();
        // headMap's bound is exclusive, so the + 1 keeps a gas value recorded exactly at the start
        // of the watch.
        final SortedMap<Long, Double> gasBefore = gas.headMap(firstCrack - LEAD_TIME + 1);
        // Gas counts as lowered only if its latest value is below the last value from before the
        // watch. An empty curve, or no value before the watch, counts as not lowered.
        final boolean gasLowered = !gas.isEmpty() && !gasBefore.isEmpty()
                && gas.get(gas.lastKey()) < gasBefore.get(gasBefore.lastKey());
        if (ror != null && previousRor != null && ror > previousRor && !gasLowered) {
            show(m_("Flick predicted: the rate of rise is climbing again. Consider lowering the gas."));
        } else {
            show("");
        }
    }

    private void show(final String message) {
        if (message.equals(this.message)) {
            return;
        }
        this.message = message;
        // The field is updated at once, so a repeated call is skipped even before the queued
        // update runs on the JavaFX application thread.
        Platform.runLater(() -> this.panel.getFlickPredictionMessage().setText(message));
    }
}
