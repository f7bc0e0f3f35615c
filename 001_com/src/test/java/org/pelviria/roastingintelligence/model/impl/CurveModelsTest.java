/*
 * Checks the derived curve models: the RoR as the per-second slope of a temperature curve, its
 * scaling to per minute, how the smoothing window limits it, and tailCurve re-keying values from
 * an absolute time.
 */
package org.pelviria.roastingintelligence.model.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.CurveModel;
import org.pelviria.roastingintelligence.util.Smoothing;

import com.pelviria.util.model.Unit;

class CurveModelsTest {

    @Test
    void rorOfLinearCurveScaledPerMinute() {
        final StandardCurveModel curve = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
        // Rises 0.5 °C every second for 60 s, keyed in milliseconds.
        for (int s = 0; s <= 60; s++) {
            curve.getValues().put(s * 1000L, 100 + 0.5 * s);
        }
        final CurveModel ror = new RorCurveModel(curve, Smoothing.STANDARD);
        assertEquals("beanTemperatureRoR", ror.getName());
        // The first point has no earlier values to take a slope from, so the RoR has no entry at
        // 0.
        assertFalse(ror.getValues().containsKey(0L));
        assertEquals(0.5, ror.getValue(60000L), 1e-9);
        // Scaling by 60 turns 0.5 per second into 30 per minute.
        assertEquals(30.0, new ScalingCurveModel(ror, 60).getValue(60000L), 1e-9);
    }

    @Test
    void rorFollowsChangeWithinWindowOnly() {
        final StandardCurveModel curve = new StandardCurveModel("beanTemperature", Unit.CELSIUS);
        // 2 °C/s for a minute, then flat: with the 10 s window the RoR is 0 after 10 flat seconds
        for (int s = 0; s <= 90; s++) {
            curve.getValues().put(s * 1000L, s <= 60 ? 2.0 * s : 120.0);
        }
        // Smoothing.LOW gives the 10 s window named in the comment above.
        final CurveModel ror = new RorCurveModel(curve, Smoothing.LOW);
        // At 60 s the window still spans only the 2 °C/s ramp.
        assertEquals(2.0, ror.getValue(60000L), 1e-9);
        assertEquals(0.0, ror.getValue(75000L), 1e-9);
    }

    @Test
    void tailCurveIsKeyedFromItsStart() {
        // The curve starts at absolute time 100000 ms. tailCurve(105000) keeps the points from
        // offset 5000 on and shifts their keys so the first one becomes 0.
        final StandardCurveModel curve = new StandardCurveModel("bean", new java.util.Date(100000L), Unit.CELSIUS);
        curve.getValues().put(0L, 1.0);
        curve.getValues().put(5000L, 2.0);
        curve.getValues().put(6000L, 3.0);
        assertEquals(java.util.Map.of(0L, 2.0, 1000L, 3.0), curve.tailCurve(105000L));
    }
}
