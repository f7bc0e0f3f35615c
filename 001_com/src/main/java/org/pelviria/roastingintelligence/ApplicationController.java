package org.pelviria.roastingintelligence;

import java.util.List;

import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.listener.RoastingListener;

/**
 * The UI controller that the application drives (JavaFX or console).
 */
public interface ApplicationController extends MessageListener, RoastingListener {

    /**
     * Shows the user interface.
     *
     * @param setupWarnings the warnings of the source factories' setup
     */
    void start(List<String> setupWarnings) throws Throwable;

    /**
     * Ends the application; runs the shutdown hook.
     */
    void close();

    void setShutdownHook(Runnable shutdownHook);

    /**
     * @return true if a roast was started
     */
    boolean startRoasting();

    void stopRoasting();

    void finishRoasting();
}
