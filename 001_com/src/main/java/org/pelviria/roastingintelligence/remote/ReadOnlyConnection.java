/*
 * Wraps a CsarConnectionImpl built from the same version and address. Sign-in, all reads, getUri,
 * getRecommendedVersion and close go straight to it. Each write is replaced by an info log line
 * and nothing is sent. Writes that return a value answer as if the server had stored nothing:
 * upload and createSupportTicket give null, and updateTasks answers the unchanged server tasks.
 */
package org.pelviria.roastingintelligence.remote;

import java.io.File;
import java.net.URI;
import java.net.URL;
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;

/**
 * A connection that reads from the server like {@link CsarConnectionImpl} and never writes to it
 * (demo and read-only mode). Writes are only logged.
 */
public class ReadOnlyConnection implements CsarConnection {
    private static final Log _log = LogFactory.getLog(ReadOnlyConnection.class);

    /**
     * Owned by this connection: it is created in the constructor and closed by close.
     */
    private final CsarConnectionImpl _delegate;

    public ReadOnlyConnection(Version version, URI uri) {
        _delegate = new CsarConnectionImpl(version, uri);
    }

    @Override
    public void authenticate(String user, String password) {
        // The sign-in is still checked with the server, so read-only mode needs valid credentials,
        // and the reads that follow carry them.
        _delegate.authenticate(user, password);
    }

    @Override
    public Collection<Machine> getMachines() {
        return _delegate.getMachines();
    }

    @Override
    public String loadPreferences(Long machineId) {
        return _delegate.loadPreferences(machineId);
    }

    @Override
    public void savePreferences(Long machineId, String json) {
        // The JSON is dropped; a later loadPreferences answers what the server still holds.
        _log.info("Read-only connection: preferences of machine " + machineId + " not sent");
    }

    @Override
    public void savePreferences(String json) {
        _log.info("Read-only connection: preferences not sent");
    }

    @Override
    public Collection<Profile> getProfiles() {
        return _delegate.getProfiles();
    }

    @Override
    public Roast getReference(Long profileId) {
        return _delegate.getReference(profileId);
    }

    @Override
    public void markReference(Long profileId, Long lotId) {
        _log.info("Read-only connection: reference of profile " + profileId + " not changed");
    }

    @Override
    public Collection<Lot> getLots() {
        return _delegate.getLots();
    }

    @Override
    public Collection<String> getWorkers() {
        return _delegate.getWorkers();
    }

    @Override
    public Collection<Scheduled> getScheduledRoasts(Long machineId) {
        return _delegate.getScheduledRoasts(machineId);
    }

    @Override
    public Collection<WorkerTask> getTasks(Long machineId) {
        return _delegate.getTasks(machineId);
    }

    /** Sends nothing and answers the tasks as the server holds them. */
    @Override
    public Collection<WorkerTask> updateTasks(Long machineId, Collection<WorkerTask> tasks) {
        _log.info("Read-only connection: tasks of machine " + machineId + " not sent");
        // A fresh read rather than the given tasks, so callers see that their edits were not kept.
        return _delegate.getTasks(machineId);
    }

    @Override
    public Collection<Roast> getRoasts(Long machineId) {
        return _delegate.getRoasts(machineId);
    }

    @Override
    public LotConsistencyCheck getCheck(Long lotId) {
        return _delegate.getCheck(lotId);
    }

    /** Sends nothing: the roast gets no server id. */
    @Override
    public Long upload(Roast roast) {
        _log.info("Read-only connection: roast not uploaded");
        // Null is also what CsarConnectionImpl answers when the server stores nothing.
        return null;
    }

    @Override
    public void update(Roast roast) {
        // The roast's id is only used in the log text.
        _log.info("Read-only connection: roast " + roast.getId() + " not updated");
    }

    /** Creates no ticket (null). */
    @Override
    public URL createSupportTicket(String subject, String description, File zip) {
        _log.info("Read-only connection: support ticket not created");
        // The zip file is not opened.
        return null;
    }

    @Override
    public URI getUri() {
        return _delegate.getUri();
    }

    @Override
    public Version getRecommendedVersion() {
        return _delegate.getRecommendedVersion();
    }

    @Override
    public void close() {
        _delegate.close();
    }
}
