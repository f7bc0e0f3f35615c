/*
 * Checks that the demo source replays the sample roast that AppHarness.demoRoast prepares in the
 * home folder, and that time lapse compresses its timeline by DemoSourceFactory.TIME_LAPSE. Both
 * sources come from one factory, one created before time lapse is switched on and one after, and
 * their values are compared at matching offsets.
 */
package org.pelviria.roastingintelligence.measurement.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppHarness;
import org.pelviria.roastingintelligence.model.Channel;

class DemoSourceTest {

    /** The sample roast has 97 °C and gas 60 % at 90 s, 120 s after its first values (-30 s). */
    @Test
    void replaysTheRoastInTheHomeFolderFasterUnderTimeLapse() throws Exception {
        AppHarness.demoRoast(new File(System.getProperty("user.home")));
        DemoSourceFactory factory = new DemoSourceFactory();
        factory.setup(Set.of());
        DemoSource normal = source(factory);
        // Time lapse is switched on between the two createSource calls, and the asserts below show
        // that the source created first keeps normal speed.
        factory.setTimeLapse(true);
        DemoSource fast = source(factory);

        Map<String, Double> expected = Map.of("beanTemperature", 97.0, "gasControl", 60.0);
        assertEquals(expected, normal.valuesAt(120000));
        assertEquals(expected, fast.valuesAt(120000 / DemoSourceFactory.TIME_LAPSE));
        // The normal source gives other values at the compressed offset, so the fast source's
        // match comes from time lapse and not from data that never changes.
        assertNotEquals(expected, normal.valuesAt(120000 / DemoSourceFactory.TIME_LAPSE));
    }

    /**
     * Builds a source for the two channels the sample roast holds, each tied to DemoSourceFactory;
     * the cast relies on the factory returning a DemoSource.
     */
    private static DemoSource source(DemoSourceFactory factory) {
        List<Channel> channels = new ArrayList<>();
        for (String name : new String[] { "beanTemperature", "gasControl" }) {
            Channel channel = new Channel(name);
            channel.setSourceFactory(DemoSourceFactory.class);
            channels.add(channel);
        }
        DemoSource source = (DemoSource) factory.createSource();
        source.configure(channels);
        return source;
    }
}
