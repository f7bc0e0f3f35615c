package org.pelviria.roastingintelligence.measurement;

import java.util.Collection;

/**
 * A source that also writes control values (gas, airflow, drum speed) to the roaster.
 */
public interface MeasurementReaderWriter extends MeasurementSource {

    Number getMinValue(String measurement);

    Number getMaxValue(String measurement);

    /**
     * Writes a control value; -1 switches the control to auto mode where that is supported.
     */
    void setValue(String measurement, double value);

    /**
     * The names of the controls this source writes.
     */
    Collection<String> getConfiguredChannels();

    boolean supportsAutoMode(String measurement);
}
