package org.pelviria.roastingintelligence.util;

/**
 * The noise smoothing level of the rate of rise (RoR) curves.
 */
public enum Smoothing {
    /** Raw values, for very sensitive RoR curves. */
    LOW,
    /** The recommended (standard) level. */
    STANDARD,
    /** Strong noise smoothing. */
    HIGH
}
