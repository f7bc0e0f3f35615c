package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

class DemoSourceTest {

    @Test
    void valuesChangeOverTime() throws Exception {
        DemoSource source = (DemoSource) new DemoSourceFactory().createSource();
        Map<String, Double> before = source.getValues();
        Thread.sleep(300);
        Map<String, Double> after = source.getValues();
        assertNotEquals(before.get("beanTemperature"), after.get("beanTemperature"));
        assertNotEquals(before.get("environmentTemperature"), after.get("environmentTemperature"));
    }

    @Test
    void writtenGasHeatsTheDrum() throws Exception {
        DemoSourceFactory factory = new DemoSourceFactory();
        DemoSource hot = (DemoSource) factory.createSource();
        DemoSource cold = (DemoSource) factory.createSource();
        hot.setValue("gasControl", 100);
        cold.setValue("gasControl", 0);
        Thread.sleep(500);
        assertEquals(100.0, hot.getValue("gasControl"));
        assertTrue(hot.getValue("gas") > cold.getValue("gas"));
        assertTrue(hot.getValue("environmentTemperature") > cold.getValue("environmentTemperature"));
    }
}
