package org.pelviria.roastingintelligence.measurement;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

import com.pelviria.util.model.Unit;

/**
 * A pluggable device driver. It is configured with {@link SourceParameter}s and creates the
 * {@link MeasurementSource}s that read the device. Implementations have a public no-arg
 * constructor.
 */
public interface MeasurementSourceFactory {

    /**
     * Takes the parameter values (by name; missing ones keep their defaults) and checks them.
     */
    void setup(Set<SourceParameter> parameters) throws Exception;

    /**
     * Warnings found by the last setup, shown to the user.
     */
    Collection<String> getSetupWarnings();

    /**
     * New copies of the parameters with the current values; changing them does not change the
     * factory until they are passed to {@link #setup(Set)}.
     */
    Set<SourceParameter> getParameters();

    /**
     * The number of indexed inputs; 0 when channels are found by name.
     */
    int getChannelCount();

    /**
     * The probe types offered; the first is the default.
     */
    String[] getTypes();

    /**
     * The unit of a measurement, or null when this factory does not offer it.
     */
    Unit getUnit(String measurement);

    /**
     * The curve name a measurement corresponds to, e.g. the measured curve a control replays;
     * the measurement itself when there is none.
     */
    String getAlias(String measurement);

    /**
     * Creates a source with the current setup, connected to its device.
     *
     * @throws IOException if the device cannot be reached
     */
    MeasurementSource createSource() throws IOException;
}
