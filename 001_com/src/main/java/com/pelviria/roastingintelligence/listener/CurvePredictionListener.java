package com.pelviria.roastingintelligence.listener;

import java.util.SortedMap;
import java.util.TreeMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.CurveListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.impl.StandardCurveModel;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * Predicts the continuation of the bean temperature curve, at most once per request interval:
 * the curve is extrapolated with its recent rate of rise, which keeps falling at its recent
 * rate. The prediction is written into the prediction model.
 */
public class CurvePredictionListener implements CurveListener {
    private static final Log log = LogFactory.getLog(CurvePredictionListener.class);

    /** How far (ms) the curve is predicted. */
    private static final long HORIZON = 120000L;
    private static final long STEP = 1000L;

    private final RoastingManager roastingManager;
    private final RoastingModel roastingModel;
    private final StandardCurveModel predictionModel;
    private final BooleanProperty enabled = new SimpleBooleanProperty(true);
    private volatile long requestInterval;
    private volatile long lastRequest;

    public CurvePredictionListener(final RoastingManager roastingManager, final RoastingModel roastingModel,
            final StandardCurveModel predictionModel) {
        this.roastingManager = roastingManager;
        this.roastingModel = roastingModel;
        this.predictionModel = predictionModel;
    }

    public void setRequestInterval(final long ms) {
        this.requestInterval = ms;
    }

    public BooleanProperty getEnabledProperty() {
        return this.enabled;
    }

    /**
     * Drops the current prediction.
     */
    public void clear() {
        this.predictionModel.getValues().clear();
        this.predictionModel.fireCurveChanged();
    }

    @Override
    public void curveChanged(final CurveModel source) {
        final long now = NanoTime.currentTimeMillis();
        if (!this.enabled.get() || this.roastingModel.getEndDate() != null || now - this.lastRequest < this.requestInterval) {
            return;
        }
        this.lastRequest = now;
        final SortedMap<Long, Double> values = new TreeMap<>(source.getValues());
        this.roastingManager.getExecutor().execute(() -> predict(values));
    }

    private void predict(final SortedMap<Long, Double> values) {
        if (values.isEmpty()) {
            return;
        }
        final long last = values.lastKey();
        final Double ror = FirstCrackPredictionListener.slope(values.subMap(last - 30000, last + 1));
        final Double previousRor = FirstCrackPredictionListener.slope(values.subMap(last - 60000, last - 30000 + 1));
        if (ror == null || ror <= 0) {
            clear();
            return;
        }
        // change of the RoR per ms, measured between the centres of the two windows; a rising RoR
        // (e.g. just after the turning point) is held, not extrapolated
        final double rorChange = previousRor != null ? Math.min(0.0, (ror - previousRor) / 30000.0) : 0.0;
        final SortedMap<Long, Double> prediction = new TreeMap<>();
        double value = values.get(last);
        double currentRor = ror;
        for (long time = last + STEP; time <= last + HORIZON; time += STEP) {
            currentRor = Math.max(0.0, currentRor + rorChange * STEP);
            value += currentRor * STEP;
            prediction.put(time, value);
        }
        this.predictionModel.getValues().clear();
        this.predictionModel.getValues().putAll(prediction);
        this.predictionModel.fireCurveChanged();
        log.debug(String.format("Curve predicted from %d ms", last));
    }
}
