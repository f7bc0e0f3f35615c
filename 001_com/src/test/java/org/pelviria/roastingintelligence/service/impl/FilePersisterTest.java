/*
 * Tests FilePersister, which writes roasts as files into an outbox folder and moves them to a sent
 * folder. In the first test a roast is persisted, read back, listed for upload and then marked
 * sent. The second test persists a roast again after it gets an id; the file then goes straight to
 * sent and the waiting outbox copy is removed.
 */
package org.pelviria.roastingintelligence.service.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.RoastingComment;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.RoastFilters;

import com.pelviria.util.model.Unit;

class FilePersisterTest {

    @TempDir
    File dir;

    /**
     * The start time carries milliseconds (ending in 123), so the read check shows they survive;
     * the weight and the color-change comment cover nested values.
     */
    private Roast roast() {
        Roast roast = new Roast();
        roast.setStartDate(new Date(1700000000123L));
        roast.setStartWeight(new Measure(6, Unit.KG));
        roast.getComments().add(new RoastingComment(60000L, "colorChange", null));
        return roast;
    }

    @Test
    void roastGoesToOutboxThenToSent() throws Exception {
        File outbox = new File(dir, "outbox");
        File sent = new File(dir, "sent");
        FilePersister persister = new FilePersister(new Version("5.2.0"), outbox, sent);
        File file = persister.persist(roast());
        // A file the roast filter ignores, so the upload list still holds only the roast file.
        new File(outbox, "preferences.json").createNewFile();

        assertArrayEquals(new File[] { file }, persister.getFilesToUpload(RoastFilters.FILE_FILTER));
        Roast read = persister.read(file);
        assertEquals(1700000000123L, read.getStartDate().getTime());
        assertEquals(6, read.getStartWeight().getAmount());
        assertEquals("colorChange", read.getComments().get(0).getEvent());

        // Moving the file empties the upload list and leaves a file of the same name in sent.
        persister.markSent(file);
        assertEquals(0, persister.getFilesToUpload(RoastFilters.FILE_FILTER).length);
        assertTrue(new File(sent, file.getName()).isFile());
    }

    @Test
    void syncedRoastReplacesOutboxCopyInSent() throws Exception {
        File outbox = new File(dir, "outbox");
        File sent = new File(dir, "sent");
        FilePersister persister = new FilePersister(new Version("5.2.0"), outbox, sent);
        Roast roast = roast();
        File waiting = persister.persist(roast);
        // Once the roast has an id it reads back as synced; the second persist writes into sent
        // and deletes the outbox file written first.
        roast.setId(42L);
        File file = persister.persist(roast);

        assertFalse(waiting.exists());
        assertEquals(sent, file.getParentFile());
        assertTrue(persister.read(file).isSynced());
    }
}
