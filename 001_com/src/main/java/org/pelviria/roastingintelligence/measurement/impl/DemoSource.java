package org.pelviria.roastingintelligence.measurement.impl;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LongSummaryStatistics;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.util.NanoTime;

/**
 * Replays a roast: each channel gets the value of the roast's curve of its name (a control the
 * curve of the value it sets) at the time elapsed since the source began, multiplied by the
 * speed. Once through, the roast starts again. Control values written to it are taken and
 * dropped.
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

    private final Roast _roast;
    private final int _speed;
    private final long _first;
    private final long _length;
    private final long _began = NanoTime.currentTimeMillis();

    public DemoSource(final DemoSourceFactory factory, final Roast roast, final int speed) {
        super(factory);
        _roast = roast;
        _speed = speed;
        LongSummaryStatistics times = roast.getCurves().values().stream().flatMap(curve -> curve.keySet().stream())
                .mapToLong(Long::longValue).summaryStatistics();
        _first = times.getCount() > 0 ? times.getMin() : 0;
        _length = Math.max(1, times.getMax() - _first);
    }

    @Override
    public Map<String, Double> getValues() {
        if (!isReady()) {
            return Collections.emptyMap();
        }
        return valuesAt(NanoTime.currentTimeMillis() - _began);
    }

    /**
     * @param elapsed ms since the source began
     */
    Map<String, Double> valuesAt(final long elapsed) {
        final long time = _first + elapsed * _speed % _length;
        final Map<String, Double> values = new LinkedHashMap<>();
        for (Channel channel : getChannels()) {
            final Measure value = _roast.getValueAtTime(getFactory().getAlias(channel.getName()), time);
            if (value != null) {
                values.put(channel.getName(), value.getAmount());
            }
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
     * Takes a control value and does nothing with it.
     */
    @Override
    public void setValue(final String measurement, final double value) {
        _log.info("Demo roaster " + measurement + " set to " + value);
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
