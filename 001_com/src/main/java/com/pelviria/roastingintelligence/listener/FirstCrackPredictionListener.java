package com.pelviria.roastingintelligence.listener;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import java.util.Map;
import java.util.SortedMap;

import javafx.beans.property.BooleanProperty;
import javafx.beans.property.SimpleBooleanProperty;

import org.pelviria.roastingintelligence.RoastingManager;
import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.model.CurveListener;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.impl.LinearInterpolationCurveModel;
import org.pelviria.roastingintelligence.ui.chart.CurveChart;

import com.pelviria.util.model.Unit;

/**
 * Predicts the time of the first crack: when the bean temperature, extrapolated with its recent
 * rate of rise, reaches the first crack temperature of the reference roast (or a usual one
 * without reference). The predicted time is marked on the chart from three minutes before it until
 * the first crack is marked.
 */
public class FirstCrackPredictionListener implements CurveListener {

    /** The usual first crack temperature (°C) when no reference roast tells it. */
    private static final double DEFAULT_FIRST_CRACK_TEMPERATURE = 196.0;
    /** The window (ms) of the recent rate of rise. */
    private static final long ROR_WINDOW = 30000L;
    /** How long (ms) before the predicted first crack the prediction appears. */
    private static final long LEAD_TIME = 180000L;

    private final RoastingModel roastingModel;
    private final CurveChart chart;
    private final LinearInterpolationCurveModel curveModel;
    private final BooleanProperty enabled = new SimpleBooleanProperty(true);
    private volatile Long prediction;

    public FirstCrackPredictionListener(final RoastingManager roastingManager, final RoastingModel roastingModel,
            final CurveChart chart, final LinearInterpolationCurveModel curveModel) {
        this.roastingModel = roastingModel;
        this.chart = chart;
        this.curveModel = curveModel;
        this.enabled.addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                this.prediction = null;
                this.chart.removePredictionAnnotation();
            }
        });
    }

    public BooleanProperty getSmartPredictionsEnabledProperty() {
        return this.enabled;
    }

    /**
     * @return the predicted first crack time (ms), the marked one once marked, or null
     */
    public Long getPrediction() {
        final Long marked = this.roastingModel.getEventTime("firstCrack");
        return marked != null ? marked : this.prediction;
    }

    @Override
    public void curveChanged(final CurveModel source) {
        if (!this.enabled.get() || this.roastingModel.getEventTime("firstCrack") != null) {
            clearPrediction();
            return;
        }
        final SortedMap<Long, Double> values = this.curveModel.getValues();
        if (values.isEmpty() || this.roastingModel.getTurningPoint() == null) {
            return;
        }
        final long last = values.lastKey();
        final Double ror = slope(values.subMap(last - ROR_WINDOW, last + 1));
        final double target = getFirstCrackTemperature();
        final double current = values.get(last);
        if (ror == null || ror <= 0 || current >= target || (target - current) / ror > LEAD_TIME) {
            clearPrediction();
            return;
        }
        final long prediction = last + Math.round((target - current) / ror);
        this.prediction = prediction;
        this.chart.setPredictionAnnotation(prediction, m_("First crack"));
    }

    private void clearPrediction() {
        if (this.prediction != null) {
            this.prediction = null;
            this.chart.removePredictionAnnotation();
        }
    }

    /**
     * The bean temperature at the reference roast's first crack, in the curve's unit.
     */
    private double getFirstCrackTemperature() {
        final Unit unit = this.curveModel.getUnit();
        final Roast reference = this.roastingModel.getCurrentReference();
        if (reference != null) {
            final Long time = reference.getEventTimes().get("firstCrack");
            final Measure temperature = time != null ? reference.getTempAtTime(time) : null;
            if (temperature != null) {
                return unit != null && temperature.getUnit() != null ? temperature.toUnit(unit).getAmount()
                        : temperature.getAmount();
            }
        }
        return unit == null || unit == Unit.CELSIUS ? DEFAULT_FIRST_CRACK_TEMPERATURE
                : Unit.CELSIUS.convert(DEFAULT_FIRST_CRACK_TEMPERATURE, unit);
    }

    /**
     * @return the least-squares slope (value per ms) of the values, or null with fewer than two
     */
    static Double slope(final SortedMap<Long, Double> values) {
        if (values.size() < 2) {
            return null;
        }
        double meanT = 0.0;
        double meanV = 0.0;
        for (Map.Entry<Long, Double> entry : values.entrySet()) {
            meanT += entry.getKey();
            meanV += entry.getValue();
        }
        meanT /= values.size();
        meanV /= values.size();
        double covariance = 0.0;
        double variance = 0.0;
        for (Map.Entry<Long, Double> entry : values.entrySet()) {
            final double dt = entry.getKey() - meanT;
            covariance += dt * (entry.getValue() - meanV);
            variance += dt * dt;
        }
        return covariance / variance;
    }
}
