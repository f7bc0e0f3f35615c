package org.pelviria.roastingintelligence;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.CsarDataListener;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.service.impl.JsonWriter;
import org.pelviria.roastingintelligence.util.Messages;
import org.pelviria.roastingintelligence.util.RoastFilters;

/**
 * Server synchronisation: uploads the outbox (roasts and the preferences files), loads the
 * server data into the {@link AppModel} and runs background jobs one after the other on its own
 * thread. Errors of background jobs go to the registered {@link MessageListener}s.
 */
public class SyncService {
    private static final Log _log = LogFactory.getLog(SyncService.class);

    /** The user's preferences, written to the outbox by the preferences window. */
    static final String PREFERENCES_FILE = "preferences.json";
    /** The preferences of the selected machine, written to the outbox by the preferences window. */
    static final String MACHINE_PREFERENCES_FILE = "machine.json";

    private final CsarConnection _connection;
    private final AppModel _appModel;
    private final Collection<MessageListener> _messageListeners = new CopyOnWriteArrayList<>();
    private final ExecutorService _executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "SyncService");
        thread.setDaemon(true);
        return thread;
    });

    public SyncService(CsarConnection connection, AppModel appModel) {
        _connection = connection;
        _appModel = appModel;
    }

    public CsarConnection getConnection() {
        return _connection;
    }

    public void addMessageListener(MessageListener listener) {
        _messageListeners.add(listener);
    }

    public void removeMessageListener(MessageListener listener) {
        _messageListeners.remove(listener);
    }

    /** Runs a job on the sync thread; a {@link VersionChecker} gets the connection first. */
    public void execute(Runnable runnable) {
        if (runnable instanceof VersionChecker) {
            ((VersionChecker) runnable).setConnection(_connection);
        }
        _executor.execute(runnable);
    }

    /** Loads the machines in the background. */
    public void loadMachines() {
        _executor.execute(() -> {
            try {
                loadMachinesBlocking();
            } catch (RuntimeException ex) {
                // Offline the cached machines stay; the data sync reports the error.
                _log.error("Error loading machines", ex);
            }
        });
    }

    private void loadMachinesBlocking() {
        Map<Long, Machine> machines = new LinkedHashMap<>();
        for (Machine machine : _connection.getMachines()) {
            machines.put(machine.getId(), machine);
        }
        _appModel.setMachines(machines);
        _log.info(machines.size() + " machines loaded");
    }

    /**
     * Uploads the outbox in the background. A failure is only shown through roastsUploaded(-1):
     * the roasts wait in the outbox for the next upload.
     */
    public void uploadRoasts() {
        _executor.execute(() -> {
            try {
                uploadRoastsBlocking();
            } catch (IOException | RuntimeException ex) {
                _log.info("Roasts stay in the outbox: " + ex.getMessage());
            }
        });
    }

    /**
     * Uploads every roast of the outbox and moves its file to the sent folder, then sends the
     * preferences files of the outbox. The CsarDataListeners learn the number of uploaded roasts, or -1 when the upload failed.
     */
    public void uploadRoastsBlocking() throws IOException {
        RoastPersister persister = _appModel.getRoastPersister();
        int count = 0;
        try {
            for (File file : persister.getFilesToUpload(RoastFilters.FILE_FILTER)) {
                Roast roast = persister.read(file);
                Long id = _connection.upload(roast);
                if (id != null) {
                    // The sent copy carries the server's id, so later edits update that roast.
                    roast.setId(id);
                    new JsonWriter(_appModel.getVersion()).writeRoast(new FileWriter(file, Defaults.CHARSET), roast);
                }
                persister.markSent(file);
                count++;
                _log.info("Uploaded " + file.getName());
            }
            uploadPreferences();
        } catch (IOException | RuntimeException ex) {
            _log.error("Error uploading roasts", ex);
            fireRoastsUploaded(-1);
            throw ex;
        }
        if (count > 0) {
            // The production list shows the local roasts; the sent ones now carry their ids.
            _appModel.activate();
        }
        fireRoastsUploaded(count);
    }

    private void uploadPreferences() throws IOException {
        File preferencesFile = new File(_appModel.getOutboxDirectory(), PREFERENCES_FILE);
        if (preferencesFile.exists()) {
            _connection.savePreferences(FileUtils.readFileToString(preferencesFile, Defaults.CHARSET));
            FileUtils.forceDelete(preferencesFile);
            _log.info("Uploaded " + PREFERENCES_FILE);
        }
        File machineFile = new File(_appModel.getOutboxDirectory(), MACHINE_PREFERENCES_FILE);
        Machine machine = _appModel.getSelectedMachine();
        // Machine preferences belong to the selected machine; without one they wait in the outbox.
        if (machineFile.exists() && machine != null) {
            _connection.savePreferences(machine.getId(), FileUtils.readFileToString(machineFile, Defaults.CHARSET));
            FileUtils.forceDelete(machineFile);
            _log.info("Uploaded " + MACHINE_PREFERENCES_FILE + " of machine " + machine.getId());
        }
    }

    private void fireRoastsUploaded(int count) {
        for (CsarDataListener listener : new ArrayList<>(_appModel.getCsarDataListeners())) {
            listener.roastsUploaded(count);
        }
    }

    /** Loads the server data in the background. */
    public void syncDataNonBlocking() {
        _executor.execute(() -> {
            try {
                syncDataBlocking();
            } catch (RuntimeException ex) {
                _log.error("Error syncing data", ex);
                publishMessage(MessageListener.MessageType.ERROR, Messages.m_("Error syncing data!"));
            }
        });
    }

    /**
     * Loads machines, profiles with their reference roasts, lots, workers and, for the selected
     * machine, the scheduled roasts, tasks and the consistency checks of the lots of its
     * completed roasts into the AppModel. Then the CsarDataListeners get the data and the tasks.
     */
    public void syncDataBlocking() {
        loadMachinesBlocking();

        Map<Long, Profile> profiles = new LinkedHashMap<>();
        Map<Long, Roast> references = new HashMap<>();
        for (Profile profile : _connection.getProfiles()) {
            profiles.put(profile.getId(), profile);
            Roast reference = _connection.getReference(profile.getId());
            if (reference != null) {
                references.put(profile.getId(), reference);
            }
        }
        Map<Long, Lot> lots = new LinkedHashMap<>();
        for (Lot lot : _connection.getLots()) {
            lots.put(lot.getId(), lot);
        }
        LinkedHashSet<String> workers = new LinkedHashSet<>(_connection.getWorkers());

        Collection<Scheduled> scheduled = new ArrayList<>();
        Collection<WorkerTask> tasks = new ArrayList<>();
        Collection<Roast> roasts = new ArrayList<>();
        Map<Long, LotConsistencyCheck> checks = new HashMap<>();
        Machine machine = _appModel.getSelectedMachine();
        if (machine != null) {
            scheduled.addAll(_connection.getScheduledRoasts(machine.getId()));
            tasks.addAll(_connection.getTasks(machine.getId()));
            roasts.addAll(_connection.getRoasts(machine.getId()));
            for (Roast roast : roasts) {
                Long lotId = roast.getLot().getId();
                LotConsistencyCheck check = checks.containsKey(lotId) ? null : _connection.getCheck(lotId);
                if (check != null) {
                    checks.put(lotId, check);
                }
            }
        }

        _appModel.setProfiles(profiles);
        _appModel.setReferences(references);
        _appModel.setLots(lots);
        _appModel.setWorkers(workers);
        _appModel.setScheduledRoasts(scheduled);
        _appModel.setChecks(checks);
        _appModel.setSyncTime(System.currentTimeMillis());
        _log.info(String.format("Synced %d profiles, %d references, %d lots, %d workers, %d scheduled, %d tasks, %d roasts",
                profiles.size(), references.size(), lots.size(), workers.size(), scheduled.size(), tasks.size(), roasts.size()));

        for (CsarDataListener listener : new ArrayList<>(_appModel.getCsarDataListeners())) {
            listener.dataReceived(workers, profiles.values(), lots.values());
            listener.tasksReceived(tasks);
        }
    }

    /** Sends the tasks of a machine and answers the server's tasks of it. */
    public CompletableFuture<Collection<WorkerTask>> syncTasksAsync(Long machineId, WorkerTask[] tasks) {
        return CompletableFuture.supplyAsync(() -> _connection.updateTasks(machineId, Arrays.asList(tasks)), _executor);
    }

    /** Loads the consistency check of the roast's lot into the AppModel's checks. */
    public void loadChecks(Roast roast) {
        Long lotId = roast.getLot().getId();
        LotConsistencyCheck check = _connection.getCheck(lotId);
        if (check != null) {
            _appModel.getChecks().put(lotId, check);
        } else {
            _appModel.getChecks().remove(lotId);
        }
    }

    /** Lets the queued jobs finish (for at most 30 s) and stops the sync thread. */
    public void shutdown() {
        _executor.shutdown();
        try {
            if (!_executor.awaitTermination(30, TimeUnit.SECONDS)) {
                _log.warn("Sync jobs still running at shutdown");
            }
        } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
        }
    }

    private void publishMessage(MessageListener.MessageType type, String message) {
        for (MessageListener listener : _messageListeners) {
            listener.publishMessage(type, message);
        }
    }
}
