/*
 * Writes one control value to one named measurement through a MeasurementReaderWriter and logs it.
 * RoastReplayer builds one per tick and hands it to its executor, so the device write runs on the
 * executor's thread.
 */
package com.pelviria.roastingintelligence.task.control;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;

/**
 * A one-shot write of one control value to a device.
 */
public class WriteCommand implements Runnable {
    private static final Log log = LogFactory.getLog(WriteCommand.class);

    private final MeasurementReaderWriter source;
    private final String measurement;
    private final Double value;

    public WriteCommand(final MeasurementReaderWriter source, final String measurement, final Double value) {
        this.source = source;
        this.measurement = measurement;
        this.value = value;
    }

    @Override
    public void run() {
        // Logged before the write, so a failing setValue still leaves the attempted value in the
        // log.
        log.info(String.format("Writing %s = %s", this.measurement, this.value));
        this.source.setValue(this.measurement, this.value);
    }
}
