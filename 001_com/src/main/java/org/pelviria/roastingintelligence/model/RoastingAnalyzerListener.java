package org.pelviria.roastingintelligence.model;

import java.util.Date;

import org.pelviria.roastingintelligence.RoastingModel;

/**
 * Callbacks from the curve analysis of a roast: start, turning point and end detection.
 */
public interface RoastingAnalyzerListener {

    void startDetected(RoastingModel model, Date startDate);

    void truningPointDetected(RoastingModel model, Date turningPointDate);

    void endDetected(RoastingModel model, Date endDate);
}
