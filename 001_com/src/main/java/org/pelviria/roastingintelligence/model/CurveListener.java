package org.pelviria.roastingintelligence.model;

/**
 * Receives the changes of a {@link CurveModel}.
 */
public interface CurveListener {

    /**
     * Called after the values of the given model changed.
     */
    void curveChanged(CurveModel source);
}
