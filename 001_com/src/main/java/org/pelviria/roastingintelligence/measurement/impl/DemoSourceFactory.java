package org.pelviria.roastingintelligence.measurement.impl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.service.impl.JsonReader;
import org.pelviria.roastingintelligence.util.Messages;

import com.pelviria.util.model.Unit;

/**
 * The demo roaster, offered when the demo options are shown. Its sources replay the roast in
 * {@value #FILE_NAME} in the home folder, {@value #TIME_LAPSE} times faster under time-lapse.
 */
public class DemoSourceFactory implements MeasurementSourceFactory {
    private static final Log _log = LogFactory.getLog(DemoSourceFactory.class);

    /** The roast file (as the program writes it) replayed, in the home folder. */
    static final String FILE_NAME = "demo-roast.json";
    /** How many times faster the roast is replayed under time-lapse. */
    static final int TIME_LAPSE = 10;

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

    private Roast _roast = new Roast();
    private boolean _timeLapse;

    /**
     * Reads the roast to replay.
     *
     * @throws IOException if the file is missing or unreadable
     */
    @Override
    public void setup(final Set<SourceParameter> parameters) throws IOException {
        final File file = new File(FileUtils.getUserDirectory(), FILE_NAME);
        try (Reader reader = new InputStreamReader(new FileInputStream(file), Defaults.CHARSET)) {
            _roast = new JsonReader().readRoast(reader);
        }
        _log.info("Demo roaster replays " + file + (_timeLapse ? " under time-lapse" : ""));
    }

    /**
     * Sets whether the sources created from now on replay {@value #TIME_LAPSE} times faster.
     */
    public void setTimeLapse(final boolean timeLapse) {
        _timeLapse = timeLapse;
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
        return new String[] { Messages.m_("Demo sensor (replaying a curve from a file)"),
                Messages.m_("Demo control (fake control doing nothing)") };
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

    /**
     * A source replaying the roast read by the last setup (none before the first).
     */
    @Override
    public MeasurementSource createSource() {
        return new DemoSource(this, _roast, _timeLapse ? TIME_LAPSE : 1);
    }
}
