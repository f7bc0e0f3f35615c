/*
 * Runs the installer scripts through the stub runner and checks the auto-update answer over a
 * series of installs. An older version after a newer one gives false, and a later, newer version
 * gives true again. The last installed version persists between installs in a user Preferences
 * node.
 */
package com.install4j.script;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.prefs.Preferences;

import org.junit.jupiter.api.Test;

import stubs.install4j.InstallerRunner;

class InstallerScriptsTest {

    /**
     * Runs script 77 and then script 81 with a context that reports the given version and no
     * action, and returns only the result of script 81.
     */
    private static Object install(String version) throws Exception {
        InstallerRunner.evaluate(77, () -> version, null);
        return InstallerRunner.evaluate(81, () -> version, null);
    }

    @Test
    void downgradeSuspendsAutoUpdateUntilANewerInstall() throws Exception {
        // Clears any version stored by earlier runs, so the first install finds none.
        Preferences.userRoot().node("com.pelviria.roastingintelligence.install4j").removeNode();
        assertEquals(true, install("2.0"));
        assertEquals(false, install("1.5"));
        // After the downgrade the stored version is the older one, 1.5, so the next install is
        // compared with it.
        assertEquals("1.5", Preferences.userRoot().node("com.pelviria.roastingintelligence.install4j").get("version", null));
        assertEquals(true, install("2.1"));
    }
}
