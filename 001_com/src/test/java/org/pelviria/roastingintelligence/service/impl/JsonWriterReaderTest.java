/*
 * Checks that preferences written by JsonWriter and read by JsonReader round-trip exactly, both in
 * the full form and in the machine form. Each test writes, reads and writes again, and requires
 * the second text to equal the first. It then spot-checks typed values that a text round trip
 * could lose, such as the unit, the source factory class, the parameter value and the channel
 * index, and confirms that the machine form leaves out the other settings.
 */
package org.pelviria.roastingintelligence.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.AppModel;
import org.pelviria.roastingintelligence.measurement.SourceParameter;
import org.pelviria.roastingintelligence.measurement.impl.DemoSourceFactory;
import org.pelviria.roastingintelligence.model.Channel;
import org.pelviria.roastingintelligence.remote.Version;

import com.pelviria.roastingintelligence.Preferences;
import com.pelviria.util.model.Unit;

class JsonWriterReaderTest {

    private final JsonWriter writer = new JsonWriter(new Version("5.2.0"));
    private final JsonReader reader = new JsonReader();

    /**
     * Sets a value in every area the tests check: a channel with factory class and index 2, a
     * source configuration keyed by the factory's simple name, locale, preferred unit, timer type,
     * a pre-fill flag and the selected machine.
     */
    private static Preferences preferences() {
        Preferences preferences = new Preferences();
        Channel channel = new Channel("beanTemperature");
        channel.setSourceFactory(DemoSourceFactory.class);
        channel.setIndex(2);
        preferences.setChannels(List.of(channel));
        preferences.setSourceConfigurations(Map.of("DemoSourceFactory", Set.of(new SourceParameter("host", String.class, "10.0.0.5", null, null))));
        preferences.setLocale(Locale.GERMAN);
        preferences.setPreferredUnit(Unit.FAHRENHEIT);
        preferences.setTimerType(AppModel.TimerType.MODULATION);
        preferences.setPreFill("gas", true);
        preferences.setSelectedMachineId(7L);
        return preferences;
    }

    /**
     * Writes either the machine form or the full form into a string, so that the tests can compare
     * texts directly.
     */
    private String write(Preferences preferences, boolean machine) throws Exception {
        StringWriter out = new StringWriter();
        if (machine) {
            writer.writeMachinePreferences(out, preferences);
        } else {
            writer.write(out, preferences);
        }
        return out.toString();
    }

    @Test
    void preferencesReadBackUnchanged() throws Exception {
        String json = write(preferences(), false);
        Preferences read = reader.readPreferences(new StringReader(json));
        // An identical rewrite shows that reading lost nothing and changed no order.
        assertEquals(json, write(read, false));
        // Asked with CELSIUS, the read preferences still answer FAHRENHEIT, the unit that was
        // written.
        assertEquals(Unit.FAHRENHEIT, read.getPreferredUnit(Unit.CELSIUS));
        // The factory class is restored from its stored form, and the host value is found under
        // the factory's simple name.
        assertEquals(DemoSourceFactory.class, read.getChannels().iterator().next().getSourceFactory());
        assertEquals("10.0.0.5", read.getSourceConfigurations().get("DemoSourceFactory").iterator().next().getValue());
    }

    @Test
    void machinePreferencesHoldChannelsAndSourcesOnly() throws Exception {
        String json = write(preferences(), true);
        Preferences read = reader.readPreferences(new StringReader(json));
        // The machine form also survives its own round trip unchanged.
        assertEquals(json, write(read, true));
        // The channel index 2 is kept, but locale and selected machine are not in the machine
        // form, so they come back null.
        assertEquals(2, read.getChannels().iterator().next().getIndex());
        assertNull(read.getLocale());
        assertNull(read.getSelectedMachineId());
    }
}
