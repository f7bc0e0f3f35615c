/*
 * Checks three derived views of Roast: interpolation on the bean temperature curve, phase lengths
 * from the color change and first crack events, and comments built from changes on a control
 * curve.
 */
package org.pelviria.roastingintelligence.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Date;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.pelviria.util.model.Unit;

class RoastTest {

    @Test
    void temperatureIsInterpolatedInsideTheCurveOnly() {
        Roast roast = new Roast();
        Curve curve = new Curve(Unit.CELSIUS);
        curve.put(0L, 200.0);
        curve.put(2000L, 180.0);
        roast.getCurves().put("beanTemperature", curve);
        // Halfway between 200 at 0 ms and 180 at 2000 ms gives 190; 3000 ms lies past the last
        // point, so the result is null rather than an extrapolated value.
        assertEquals(190.0, roast.getTempAtTime(1000L).getAmount(), 1e-9);
        assertNull(roast.getTempAtTime(3000L));
    }

    @Test
    void phasesFollowTheEvents() {
        Roast roast = new Roast();
        roast.setStartDate(new Date(0));
        roast.setEndDate(new Date(600000));
        // The comments are added out of time order. Drying runs from the start to color change
        // (300 s), maillard from color change to first crack (180 s), and development from first
        // crack to the end (120 s).
        roast.getComments().add(new RoastingComment(480000L, "firstCrack", null));
        roast.getComments().add(new RoastingComment(300000L, "colorChange", null));
        assertEquals(Map.of("drying", 300000L, "maillard", 180000L, "development", 120000L), roast.getModulationPhases());
    }

    @Test
    void controlCurveChangesBecomeComments() {
        Roast roast = new Roast();
        Curve gas = new Curve(Unit.PERCENT);
        gas.put(0L, 50.0);
        gas.put(1000L, 50.0);
        gas.put(2000L, 70.0);
        roast.getCurves().put("gasControl", gas);
        roast.getComments().add(new RoastingComment(1500L, null, "note"));
        // There are three entries: the note plus two taken from the gas curve, and the last is the
        // step to 70 at 2000 ms, which comes after the note at 1500 ms.
        assertEquals(3, roast.getCommentsWithControl().size());
        assertEquals(2000L, roast.getCommentsWithControl().get(2).getTime());
    }
}
