/*
 * Checks conversions of absolute temperatures and of temperature differences, a length and a mass
 * through Measure, and that converting between unrelated units fails.
 */
package com.pelviria.util.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.math.BigDecimal;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.model.Measure;

class UnitTest {

    @Test
    void convertsAbsoluteAndRelativeValues() {
        // from converts the argument unit into this one: 100 °C is 100 × 9/5 + 32 = 212 °F.
        assertEquals(0, new BigDecimal("212").compareTo(Unit.FAHRENHEIT.from(new BigDecimal(100), Unit.CELSIUS, null, false)));
        // A difference carries no offset: -5 × 9/5 = -9.
        assertEquals(0, new BigDecimal("-9").compareTo(Unit.FAHRENHEIT.fromRelative(new BigDecimal(-5), Unit.CELSIUS)));
        assertEquals(-40, Unit.FAHRENHEIT.convert(-40, Unit.CELSIUS), 1e-9);
        // convert reads its number in this unit and returns it in the argument unit: 18 °F as a
        // difference is 18 × 5/9 = 10 °C.
        assertEquals(10, Unit.FAHRENHEIT.convert(18, Unit.CELSIUS, true), 1e-9);
        assertEquals(25.4, new Measure(1, Unit.IN).toUnit(Unit.MM).getAmount(), 1e-9);
        // The result is in the first measure's unit: 6 kg - 0.5 kg = 5.5 kg.
        assertEquals(5.5, new Measure(6, Unit.KG).subtract(new Measure(500, Unit.G)).getAmount(), 1e-9);
        // A mass cannot become a temperature, so the call throws.
        assertThrows(IllegalArgumentException.class, () -> Unit.KG.convert(1, Unit.CELSIUS));
    }
}
