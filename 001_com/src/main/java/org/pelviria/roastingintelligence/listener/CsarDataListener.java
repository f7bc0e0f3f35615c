package org.pelviria.roastingintelligence.listener;

import java.util.Collection;

import org.pelviria.roastingintelligence.model.Lot;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.WorkerTask;

/**
 * Receives data loaded from the server.
 */
public interface CsarDataListener {

    /**
     * Called when the worker tasks were received.
     */
    void tasksReceived(Collection<WorkerTask> tasks);

    /**
     * Called when persons (workers), profiles and lots were received.
     */
    void dataReceived(Collection<String> persons, Collection<Profile> profiles, Collection<Lot> lots);

    /**
     * Called after an upload of roasts.
     *
     * @param count the number of uploaded roasts, negative on an error
     */
    void roastsUploaded(int count);
}
