package org.pelviria.roastingintelligence.measurement;

/**
 * Told when a measurement source connects or disconnects.
 */
public interface MeasurementListener {

    void statusChanged(MeasurementSource source);
}
