package org.pelviria.roastingintelligence.remote;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Collection;

import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.LotConsistencyCheck;
import org.pelviria.roastingintelligence.model.Machine;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.model.Scheduled;
import org.pelviria.roastingintelligence.model.WorkerTask;

/**
 * The client of the roasting platform's server API. Reads need a successful
 * {@link #authenticate(String, String)} first; every call except {@link #getRecommendedVersion()}
 * is made with the user's credentials.
 */
public interface CsarConnection {

    /**
     * Checks the credentials with the server and keeps them for the following calls.
     *
     * @throws javax.ws.rs.NotAuthorizedException when the server refuses them
     */
    void authenticate(String user, String password);

    /** The machines of the user's company, each with its channel names. */
    Collection<Machine> getMachines();

    /** The stored preferences (machine.json) of a machine as JSON, or null when none is stored. */
    String loadPreferences(Long machineId);

    /** Stores the preferences (machine.json) of a machine. */
    void savePreferences(Long machineId, String json);

    /** Stores the user's own preferences (preferences.json). */
    void savePreferences(String json);

    /** The roast profiles. */
    Collection<Profile> getProfiles();

    /** The reference roast of a profile, or null when the profile has none. */
    Roast getReference(Long profileId);

    /** Marks the roast that produced the given lot as the reference of the profile. */
    void markReference(Long profileId, Long lotId);

    /** The green and roasted lots. */
    Collection<Lot> getLots();

    /** The names of the roasting workers. */
    Collection<String> getWorkers();

    /** The scheduled roasts of a machine. */
    Collection<Scheduled> getScheduledRoasts(Long machineId);

    /** The tasks of a machine. */
    Collection<WorkerTask> getTasks(Long machineId);

    /** Sends the (edited) tasks of a machine and answers the machine's tasks as the server holds them. */
    Collection<WorkerTask> updateTasks(Long machineId, Collection<WorkerTask> tasks);

    /** The completed roasts of a machine. */
    Collection<Roast> getRoasts(Long machineId);

    /** The consistency check of a roasted lot, or null when the server has none. */
    LotConsistencyCheck getCheck(Long lotId);

    /** Uploads a new roast, sets the roasted lot the server made of it and answers the roast's new id (null when nothing was stored). */
    Long upload(Roast roast);

    /** Sends the changed values of an uploaded roast. */
    void update(Roast roast);

    /** Creates a support ticket with the zipped log files and answers the ticket's address. */
    URL createSupportTicket(String subject, String description, File zip) throws IOException;

    /** The address of the server. */
    URI getUri();

    /** The version the server recommends to run. */
    Version getRecommendedVersion();

    void close();
}
