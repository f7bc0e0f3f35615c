/*
 * Round-trip tests of PreferencesStore over a java.util.prefs node. Login data, sync time,
 * scheduled id and hints are saved from one AppModel and loaded into another. Arrays, including
 * null elements, are written with setArray and read back with getArray. A password comes back only
 * when the user asked for it to be remembered.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Set;
import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;
import org.pelviria.roastingintelligence.remote.Version;

class PreferencesStoreTest {

    @Test
    void saveThenLoad() throws Exception {
        Preferences node = Preferences.userRoot().node("test/preferencesStore");
        // Clearing the node removes entries left by earlier runs, so every value loaded comes from
        // this save.
        node.clear();
        AppModel model = new AppModel(new Version("5.2.0"));
        model.setUserName("anna");
        model.setPassword("secret");
        model.setRememberPassword(true);
        model.setSyncTime(1234L);
        model.setCurrentScheduledId(9L);
        model.getHints().addAll(Set.of("replay"));
        PreferencesStore store = new PreferencesStore(node, model);
        store.save();
        // The array is written after save; its null middle element must come back as null, in the
        // same place.
        store.setArray("lots", new Long[] { 3L, null, 5L });

        AppModel loaded = new AppModel(new Version("5.2.0"));
        PreferencesStore loadedStore = new PreferencesStore(node, loaded);
        loadedStore.load();
        assertEquals("anna", loaded.getUserName());
        assertEquals("secret", loaded.getPassword());
        assertEquals(1234L, loaded.getSyncTime());
        assertEquals(9L, loaded.getCurrentScheduleId());
        assertEquals(Set.of("replay"), loaded.getHints());
        assertArrayEquals(new Long[] { 3L, null, 5L }, loadedStore.getArray("lots", Long[].class));
        // A key that was never written gives null, not an empty array.
        assertNull(loadedStore.getArray("missing", Long[].class));
    }

    @Test
    void passwordIsForgottenUnlessRemembered() throws Exception {
        Preferences node = Preferences.userRoot().node("test/preferencesStore2");
        AppModel model = new AppModel(new Version("5.2.0"));
        model.setUserName("anna");
        model.setPassword("secret");
        // setRememberPassword is not called here, so the user name is stored and the password is
        // expected to be left out.
        new PreferencesStore(node, model).save();

        AppModel loaded = new AppModel(new Version("5.2.0"));
        new PreferencesStore(node, loaded).load();
        assertEquals("anna", loaded.getUserName());
        assertNull(loaded.getPassword());
    }
}
