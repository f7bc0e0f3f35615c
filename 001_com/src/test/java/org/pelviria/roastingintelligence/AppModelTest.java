/*
 * Unit tests of three AppModel-side behaviours: listing the roasts kept in the outbox at
 * activation, filtering comments for the chart by event type, and ConfigUpdater dropping the cache
 * when the stored version differs. Each test builds its own AppModel with a fixed Version. The
 * first test works inside a JUnit temp directory; the last one works in a user Preferences node
 * and a cache folder under that directory.
 */
package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.FilePersister;

import com.pelviria.util.model.Unit;

class AppModelTest {

    /**
     * JUnit makes a fresh directory for each test and deletes it afterwards, so files from one
     * test never reach another test's outbox.
     */
    @TempDir
    File dir;

    @Test
    void activateListsOutboxRoastsAndUnreadableFiles() throws Exception {
        AppModel model = new AppModel(new Version("5.2.0"));
        model.setDataDirectory(dir.getAbsolutePath());
        // The outbox and sent directories come from the data directory set just above, so these
        // two calls must come in this order. The persister must also be set before persistRoast
        // writes the first roast.
        model.setRoastPersister(new FilePersister(model.getVersion(), model.getOutboxDirectory(), model.getSentDirectory()));
        Roast roast = new Roast();
        roast.setStartDate(new Date(1700000000000L));
        roast.setStartWeight(new Measure(5, Unit.KG));
        model.persistRoast(roast);
        // A name in the timestamp pattern with unparsable JSON: activate is expected to list it
        // anyway rather than skip it or fail.
        Files.writeString(new File(model.getOutboxDirectory(), "20240102_030405_006.json").toPath(), "{broken");
        List<Object> received = new ArrayList<>();
        model.addObserver((o, arg) -> received.add(arg));

        model.activate();
        // The first notification argument is the roast list; the test expects the broken file
        // first and the persisted roast second.
        List<?> roasts = (List<?>)received.get(0);
        assertEquals(2, roasts.size());
        assertEquals(1700000000000L, ((Roast)roasts.get(1)).getStartDate().getTime());
        Roast broken = (Roast)roasts.get(0);
        assertNull(broken.getStartWeight());
        // The broken roast has no weight, but its start date is read from the file name;
        // formatting it back as yyyyMMdd_HHmmss_SSS must give the exact same name.
        assertEquals("20240102_030405_006.json", String.format("%1$tY%1$tm%1$td_%1$tH%1$tM%1$tS_%1$tL.json", broken.getStartDate()));
    }

    @Test
    void controlCommentsCountAsTheirMeasurement() throws Exception {
        AppModel model = new AppModel(new Version("5.2.0"));
        model.getPreferences().setEnabledEventsChart(new String[] { "gas" });
        // Only "gas" is enabled, so "gasControl" counts as gas and "airflowControl" does not. A
        // comment with a null type is shown whatever is enabled.
        assertTrue(model.isCommentEnabledInChart(new RoastingComment(0, "gasControl", "50")));
        assertFalse(model.isCommentEnabledInChart(new RoastingComment(0, "airflowControl", "50")));
        assertTrue(model.isCommentEnabledInChart(new RoastingComment(0, null, "free text")));
    }

    @Test
    void versionChangeDropsTheCache() throws Exception {
        // The stored "5.1.0" differs from the running "5.2.0". So run must delete the cache folder
        // under the temp directory and write the new version back to the node.
        java.util.prefs.Preferences node = java.util.prefs.Preferences.userRoot().node("test/configUpdater");
        node.put("version", "5.1.0");
        File cache = new File(dir, "cache");
        cache.mkdirs();
        new ConfigUpdater(new Version("5.2.0"), node, dir).run();
        assertFalse(cache.exists());
        assertEquals("5.2.0", node.get("version", null));
    }
}
