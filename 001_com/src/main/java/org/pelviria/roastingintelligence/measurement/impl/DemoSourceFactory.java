package org.pelviria.roastingintelligence.measurement.impl;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.util.Messages;

import com.pelviria.util.model.Unit;

/**
 * The simulated roaster, offered when the demo options are shown. Its sources compute the
 * temperatures of a roast from the time since they were created and from the gas, airflow and
 * drum speed written to them.
 */
public class DemoSourceFactory implements MeasurementSourceFactory {
    private static final Log _log = LogFactory.getLog(DemoSourceFactory.class);

    static final Map<String, Unit> UNITS = new LinkedHashMap<>();
    static {
        for (String name : new String[] { DemoSource.BEAN_TEMPERATURE, DemoSource.ENVIRONMENT_TEMPERATURE,
                DemoSource.EXHAUST_TEMPERATURE, DemoSource.AMBIENT_TEMPERATURE }) {
            UNITS.put(name, Unit.CELSIUS);
        }
        for (String name : new String[] { DemoSource.GAS, DemoSource.AIRFLOW, DemoSource.DRUM_SPEED }) {
            UNITS.put(name, Unit.PERCENT);
            UNITS.put(name + DemoSource.CONTROL, Unit.PERCENT);
        }
    }

    private static final String[] TYPES = { "Demo" };

    @Override
    public void setup(final Set<SourceParameter> parameters) {
        _log.info("Demo roaster set up");
    }

    /**
     * Reminds the user that the values shown are not measured.
     */
    @Override
    public Collection<String> getSetupWarnings() {
        return Collections.singletonList(Messages.m_("The demo roaster simulates all values it delivers."));
    }

    @Override
    public Set<SourceParameter> getParameters() {
        return new LinkedHashSet<>();
    }

    @Override
    public int getChannelCount() {
        return 0;
    }

    @Override
    public String[] getTypes() {
        return TYPES.clone();
    }

    @Override
    public Unit getUnit(final String measurement) {
        return UNITS.get(measurement);
    }

    /**
     * A control replays the curve of the value it sets, e.g. gasControl the gas curve.
     */
    @Override
    public String getAlias(final String measurement) {
        if (measurement.endsWith(DemoSource.CONTROL) && UNITS.containsKey(measurement)) {
            return measurement.substring(0, measurement.length() - DemoSource.CONTROL.length());
        }
        return measurement;
    }

    @Override
    public MeasurementSource createSource() {
        return new DemoSource(this);
    }
}
