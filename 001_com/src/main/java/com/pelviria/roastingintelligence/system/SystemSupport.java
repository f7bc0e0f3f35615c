package com.pelviria.roastingintelligence.system;

/**
 * Operating system services; an implementation is found in the package
 * com.pelviria.roastingintelligence.system.impl.
 */
public interface SystemSupport {

    /**
     * Starts the program anew and ends this process.
     *
     * @throws Exception if the new process cannot be started
     */
    void restart() throws Exception;
}
