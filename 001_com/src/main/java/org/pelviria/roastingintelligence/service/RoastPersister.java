package org.pelviria.roastingintelligence.service;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;

import org.pelviria.roastingintelligence.model.Roast;

/**
 * Stores roasts for the upload: roasts wait in an outbox and are moved to the sent roasts once
 * uploaded.
 */
public interface RoastPersister {

    /**
     * Writes the roast: a roast not yet synced goes to the outbox, a synced one to the sent roasts.
     *
     * @return the file written
     */
    File persist(Roast roast) throws IOException;

    /**
     * @return the files of the outbox accepted by the filter, oldest first
     */
    File[] getFilesToUpload(FileFilter filter);

    /**
     * @return the files of the sent roasts accepted by the filter, oldest first
     */
    File[] getSentFiles(FileFilter filter);

    /**
     * Reads a roast file.
     */
    Roast read(File file) throws IOException;

    /**
     * Moves an uploaded file from the outbox to the sent roasts.
     */
    void markSent(File file) throws IOException;
}
