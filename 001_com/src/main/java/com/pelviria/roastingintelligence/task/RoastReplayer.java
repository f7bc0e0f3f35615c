package com.pelviria.roastingintelligence.task;

import java.util.Map;
import java.util.concurrent.Executor;

import org.pelviria.roastingintelligence.RoastingModel;
import org.pelviria.roastingintelligence.measurement.MeasurementReaderWriter;
import org.pelviria.roastingintelligence.model.Curve;
import org.pelviria.roastingintelligence.model.Roast;

import com.pelviria.roastingintelligence.task.control.WriteCommand;

/**
 * Replays a reference roast's control curve onto the roaster: each run (once a second) writes the
 * curve's value at the roast's current time through the reader-writer, on the given executor.
 */
public class RoastReplayer implements Runnable {

    private final String replayMeasurement;
    private final String controlMeasurement;
    private final MeasurementReaderWriter source;
    private final RoastingModel roastingModel;
    private final Roast replayRoast;
    private final Executor executor;
    private volatile boolean paused;

    public RoastReplayer(final String replayMeasurement, final String controlMeasurement,
            final MeasurementReaderWriter source, final RoastingModel roastingModel, final Roast replayRoast,
            final Executor executor) {
        this.replayMeasurement = replayMeasurement;
        this.controlMeasurement = controlMeasurement;
        this.source = source;
        this.roastingModel = roastingModel;
        this.replayRoast = replayRoast;
        this.executor = executor;
    }

    public void setPaused(final boolean paused) {
        this.paused = paused;
    }

    @Override
    public void run() {
        if (this.paused) {
            return;
        }
        final Curve curve = this.replayRoast.getCurves().get(this.replayMeasurement);
        // the value set last at or before the current time of the roast
        final Map.Entry<Long, Double> entry = curve != null ? curve.floorEntry(this.roastingModel.getDuration()) : null;
        if (entry != null && entry.getValue() != null) {
            this.executor.execute(new WriteCommand(this.source, this.controlMeasurement, entry.getValue()));
        }
    }
}
