package org.pelviria.roastingintelligence.measurement.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * A simulated drum roaster. From its creation it integrates a small heat model over time: the
 * burner heats the drum (environment) towards a temperature set by gas and airflow, charged
 * beans draw heat from the drum, and the bean probe follows the beans (or, with an empty drum,
 * the drum air) with a lag. It waits {@value #IDLE_SECONDS} s, charges beans at ambient
 * temperature, drops them at {@value #DROP_TEMPERATURE} °C (or after {@value #MAX_ROAST_SECONDS}
 * s) and charges the next batch after the same idle time. Gas, airflow and drum speed follow the
 * control values written to the source.
 */
public class DemoSource extends AbstractMeasurementSource implements MeasurementReaderWriter {
    private static final Log _log = LogFactory.getLog(DemoSource.class);

    static final String BEAN_TEMPERATURE = "beanTemperature";
    static final String ENVIRONMENT_TEMPERATURE = "environmentTemperature";
    static final String EXHAUST_TEMPERATURE = "exhaustTemperature";
    static final String AMBIENT_TEMPERATURE = "ambientTemperature";
    static final String GAS = "gas";
    static final String AIRFLOW = "airflow";
    static final String DRUM_SPEED = "drumSpeed";
    static final String CONTROL = "Control";

    static final int IDLE_SECONDS = 90;
    static final double DROP_TEMPERATURE = 210;
    static final int MAX_ROAST_SECONDS = 900;

    private static final double AMBIENT = 21;
    private static final double STEP_SECONDS = 0.25;
    private static final double DRUM_SECONDS = 90;
    private static final double LOAD_SECONDS = 120;
    private static final double BEAN_SECONDS = 200;
    private static final double PROBE_SECONDS = 15;
    private static final double EXHAUST_SECONDS = 30;
    private static final double ACTUATOR_SECONDS = 2;

    private final Map<String, Double> _controls = new LinkedHashMap<>();
    private final Map<String, Double> _actuals = new LinkedHashMap<>();
    private double _environment;
    private double _beans = AMBIENT;
    private double _probe;
    private double _exhaust;
    private boolean _charged;
    private double _phaseSeconds;
    private long _time;

    public DemoSource(final DemoSourceFactory factory) {
        super(factory);
        _controls.put(GAS, 60.0);
        _controls.put(AIRFLOW, 40.0);
        _controls.put(DRUM_SPEED, 60.0);
        _actuals.putAll(_controls);
        // The drum is nearly preheated when the roaster is switched on.
        _environment = AMBIENT + 0.9 * (drumTarget() - AMBIENT);
        _probe = emptyProbeTarget();
        _exhaust = _environment;
        _time = NanoTime.currentTimeMillis();
    }

    private double drumTarget() {
        return AMBIENT + 4.2 * _actuals.get(GAS) * (1 - 0.25 * _actuals.get(AIRFLOW) / 100);
    }

    private double emptyProbeTarget() {
        return AMBIENT + 0.75 * (_environment - AMBIENT);
    }

    /**
     * Advances the model from the last update to now in steps of {@value #STEP_SECONDS} s.
     */
    private void advance() {
        long now = NanoTime.currentTimeMillis();
        double seconds = (now - _time) / 1000.0;
        _time = now;
        while (seconds > 0) {
            double dt = Math.min(STEP_SECONDS, seconds);
            step(dt);
            seconds -= dt;
        }
    }

    private void step(final double dt) {
        _phaseSeconds += dt;
        if (!_charged && _phaseSeconds >= IDLE_SECONDS) {
            _charged = true;
            _beans = AMBIENT;
            _phaseSeconds = 0;
            _log.info("Demo roaster charged");
        } else if (_charged && (_probe >= DROP_TEMPERATURE || _phaseSeconds >= MAX_ROAST_SECONDS)) {
            _charged = false;
            _phaseSeconds = 0;
            _log.info("Demo roaster dropped");
        }
        for (Map.Entry<String, Double> actual : _actuals.entrySet()) {
            double control = _controls.get(actual.getKey());
            actual.setValue(actual.getValue() + (control - actual.getValue()) * dt / ACTUATOR_SECONDS);
        }
        double airflow = _actuals.get(AIRFLOW) / 100;
        double drumSpeed = _actuals.get(DRUM_SPEED) / 100;

        double load = _charged ? (_environment - _beans) / LOAD_SECONDS : 0;
        double environment = _environment + ((drumTarget() - _environment) / DRUM_SECONDS - load) * dt;
        if (_charged) {
            // Airflow and drum speed improve the heat transfer to the beans.
            double beanSeconds = BEAN_SECONDS / ((0.7 + 0.6 * airflow) * (0.8 + 0.4 * drumSpeed));
            _beans += (_environment - _beans) / beanSeconds * dt;
        }
        double probeTarget = _charged ? _beans : emptyProbeTarget();
        _probe += (probeTarget - _probe) / PROBE_SECONDS * dt;
        double exhaustTarget = 0.6 * _environment + 0.4 * (_charged ? _beans : _environment);
        _exhaust += (exhaustTarget - _exhaust) / EXHAUST_SECONDS * dt;
        _environment = environment;
    }

    @Override
    public synchronized Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        advance();
        Map<String, Double> values = new LinkedHashMap<>();
        values.put(BEAN_TEMPERATURE, _probe);
        values.put(ENVIRONMENT_TEMPERATURE, _environment);
        values.put(EXHAUST_TEMPERATURE, _exhaust);
        values.put(AMBIENT_TEMPERATURE, AMBIENT);
        for (Map.Entry<String, Double> actual : _actuals.entrySet()) {
            values.put(actual.getKey(), actual.getValue());
            values.put(actual.getKey() + CONTROL, _controls.get(actual.getKey()));
        }
        return values;
    }

    @Override
    public Number getMinValue(final String measurement) {
        return 0;
    }

    @Override
    public Number getMaxValue(final String measurement) {
        return 100;
    }

    /**
     * Sets a control; the simulated actuator follows within seconds. The demo has no auto mode,
     * so values outside 0..100 are limited to that range.
     */
    @Override
    public synchronized void setValue(final String measurement, final double value) {
        String name = measurement.substring(0, measurement.length() - CONTROL.length());
        advance();
        _controls.put(name, Math.max(0, Math.min(100, value)));
        _log.info("Demo roaster " + measurement + " set to " + _controls.get(name));
    }

    /**
     * The controls among the channels this source was configured with.
     */
    @Override
    public Collection<String> getConfiguredChannels() {
        Collection<String> names = new ArrayList<>();
        for (Channel channel : getChannels()) {
            if (channel.getName().endsWith(CONTROL) && DemoSourceFactory.UNITS.containsKey(channel.getName())) {
                names.add(channel.getName());
            }
        }
        return names;
    }

    @Override
    public boolean supportsAutoMode(final String measurement) {
        return false;
    }
}
