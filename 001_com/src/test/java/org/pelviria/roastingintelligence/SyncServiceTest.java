package org.pelviria.roastingintelligence;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import javax.ws.rs.NotAuthorizedException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.CsarConnectionImpl;
import org.pelviria.roastingintelligence.remote.ReadOnlyConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.impl.FilePersister;
import org.pelviria.roastingintelligence.util.RoastFilters;

import com.pelviria.util.model.Unit;

import stubs.server.RoastServer;

/** The sync job against the web-service stand-in on 127.0.0.1. */
class SyncServiceTest {
    /**
     * Program version the connections and persister are built with; olderVersionIsWarned compares
     * against it.
     */
    private static final Version VERSION = new Version("5.2.0");

    @TempDir
    File dir;
    private RoastServer server;
    private URI uri;
    private AppModel appModel;

    @BeforeEach
    void start() throws Exception {
        // Port 0 lets the system pick a free port, and the URI is built from the port the server
        // reports.
        server = new RoastServer(new InetSocketAddress("127.0.0.1", 0), new File(dir, "server"));
        server.start();
        uri = URI.create("http://127.0.0.1:" + server.getPort() + "/");
        appModel = new AppModel(VERSION);
        appModel.setDataDirectory(new File(dir, "data").getAbsolutePath());
        appModel.setRoastPersister(new FilePersister(VERSION, appModel.getOutboxDirectory(), appModel.getSentDirectory()));
        // Machine 1 is selected, the same machine id that roast() sets.
        appModel.setSelectedMachine(new Machine(1L, null, null, "Demo", null));
    }

    @AfterEach
    void stop() {
        server.stop();
    }

    private CsarConnection signIn(CsarConnection connection) {
        connection.authenticate("roaster@example.com", "roast");
        return connection;
    }

    private Roast roast() {
        Roast roast = new Roast();
        roast.setLot(new Lot(31L, "Colombia Filter"));
        roast.setProfile(1L);
        roast.setMachine(1L);
        // The end is 900000 ms, fifteen minutes, after the start; weights go from 10 kg to 8 kg.
        roast.setStartDate(new Date(1766000000000L));
        roast.setEndDate(new Date(1766000900000L));
        roast.setStartWeight(new Measure(10, Unit.KG));
        roast.setEndWeight(new Measure(8, Unit.KG));
        return roast;
    }

    @Test
    void wrongPasswordIsRefused() {
        CsarConnection connection = new CsarConnectionImpl(VERSION, uri);
        // A failed authentication must reach the caller as NotAuthorizedException.
        assertThrows(NotAuthorizedException.class, () -> connection.authenticate("roaster@example.com", "wrong"));
    }

    @Test
    void syncLoadsDataIntoAppModel() {
        // syncDataBlocking returns once the data is in the model, so the counts below can be
        // checked directly.
        new SyncService(signIn(new CsarConnectionImpl(VERSION, uri)), appModel).syncDataBlocking();
        assertEquals(1, appModel.getMachines().size());
        assertEquals(2, appModel.getProfiles().size());
        assertEquals(102L, appModel.getReferences().get(2L).getId());
        assertEquals(4, appModel.getLots().size());
        assertEquals(List.of("Anna Berg", "Ben Ortiz"), new ArrayList<>(appModel.getWorkers()));
        assertEquals(201L, appModel.getScheduledRoasts().iterator().next().getId());
        assertTrue(appModel.getSyncTime() > 0);
    }

    @Test
    void outboxRoastIsUploadedAndSent() throws Exception {
        CsarConnection connection = signIn(new CsarConnectionImpl(VERSION, uri));
        // persistRoast puts the roast in the outbox, where uploadRoastsBlocking picks it up.
        appModel.persistRoast(roast());
        new SyncService(connection, appModel).uploadRoastsBlocking();
        assertEquals(0, appModel.getRoastPersister().getFilesToUpload(RoastFilters.FILE_FILTER).length);
        File[] sent = appModel.getSentDirectory().listFiles(RoastFilters.FILE_FILTER);
        assertEquals(1, sent.length);
        // The sent file carries the id the server assigned, and that id must be among the roasts
        // the server returns for 1.
        Long id = appModel.getRoastPersister().read(sent[0]).getId();
        assertTrue(connection.getRoasts(1L).stream().anyMatch(r -> id.equals(r.getId())));
        // Marking the uploaded roast as reference changes the profile's reference.
        connection.markReference(1L, 31L);
        assertEquals(id, connection.getReference(1L).getId());
    }

    @Test
    void refusedUploadKeepsRoastInOutbox() throws Exception {
        // A single-element array lets the anonymous listener write the uploaded count that the
        // test reads afterwards.
        int[] count = {0};
        appModel.addCsarDataListener(new CsarDataListener() {
            public void tasksReceived(Collection<WorkerTask> tasks) {}
            public void dataReceived(Collection<String> persons, Collection<Profile> profiles, Collection<Lot> lots) {}
            public void roastsUploaded(int uploaded) { count[0] = uploaded; }
        });
        appModel.persistRoast(roast());
        // This connection is never authenticated, so the server refuses the upload.
        SyncService syncService = new SyncService(new CsarConnectionImpl(VERSION, uri), appModel);
        assertThrows(NotAuthorizedException.class, syncService::uploadRoastsBlocking);
        // The listener is told -1 for the failed upload, and the roast file stays in the outbox.
        assertEquals(-1, count[0]);
        assertEquals(1, appModel.getRoastPersister().getFilesToUpload(RoastFilters.FILE_FILTER).length);
    }

    @Test
    void readOnlyConnectionLeavesServerUnchanged() throws Exception {
        File data = new File(dir, "server/data.json");
        // The server's data file is read before anything is sent so its bytes can be compared
        // afterwards.
        byte[] before = Files.readAllBytes(data.toPath());
        CsarConnection connection = signIn(new ReadOnlyConnection(VERSION, uri));
        appModel.persistRoast(roast());
        new SyncService(connection, appModel).uploadRoastsBlocking();
        connection.markReference(2L, 21L);
        // The read-only connection returns null for a support ticket.
        assertNull(connection.createSupportTicket("s", "d", data));
        assertArrayEquals(before, Files.readAllBytes(data.toPath()));
        // Only the two roasts already on the server are listed; the persisted roast was not added.
        assertEquals(2, connection.getRoasts(1L).size());
    }

    @Test
    void supportTicketAddressEndsWithTicketId() throws Exception {
        // Two separately signed-in connections each create a ticket; each returned URI must end in
        // /tickets/ and a number, and the two must differ.
        String first = signIn(new CsarConnectionImpl(VERSION, uri)).createSupportTicket("s", "d", new File(dir, "server/data.json")).toString();
        String second = signIn(new CsarConnectionImpl(VERSION, uri)).createSupportTicket("s", "d", new File(dir, "server/data.json")).toString();
        assertTrue(first.matches("http://127\\.0\\.0\\.1:\\d+/tickets/\\d+"), first);
        assertNotEquals(first, second);
    }

    @Test
    void olderVersionIsWarned() throws Exception {
        List<MessageListener.MessageType> messages = new ArrayList<>();
        SyncService syncService = new SyncService(new CsarConnectionImpl(VERSION, uri), appModel);
        // VersionChecker runs through syncService.execute, once with 5.1, older than VERSION, and
        // once with VERSION itself.
        syncService.execute(new VersionChecker((type, text) -> messages.add(type), new Version("5.1")));
        syncService.execute(new VersionChecker((type, text) -> messages.add(type), VERSION));
        syncService.shutdown();
        // Exactly one WARN means only the check against the older version reported a message.
        assertEquals(List.of(MessageListener.MessageType.WARN), messages);
    }
}
