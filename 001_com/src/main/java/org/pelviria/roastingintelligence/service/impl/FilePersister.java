package org.pelviria.roastingintelligence.service.impl;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.Defaults;
import org.pelviria.roastingintelligence.model.Roast;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.service.RoastPersister;
import org.pelviria.roastingintelligence.util.RoastFilters;

/**
 * Keeps roasts as JSON files named by their start date in an outbox and a sent folder.
 */
public class FilePersister implements RoastPersister {

    private static final Log _log = LogFactory.getLog(FilePersister.class);

    private final JsonWriter _jsonWriter;
    private final JsonReader _jsonReader = new JsonReader();
    private final File _outbox;
    private final File _sent;

    /**
     * @param version the running version, written into every roast file
     * @param outbox the folder of the roasts to upload
     * @param sent the folder of the uploaded roasts
     */
    public FilePersister(Version version, File outbox, File sent) {
        _jsonWriter = new JsonWriter(version);
        _outbox = outbox;
        _sent = sent;
    }

    @Override
    public File persist(Roast roast) throws IOException {
        final String name = RoastFilters.toFileName(roast.getStartDate());
        final File folder = roast.isSynced() ? _sent : _outbox;
        folder.mkdirs();
        final File file = new File(folder, name);
        // written beside and then moved, so a failed write never leaves a broken roast file
        final File temp = new File(folder, name + ".tmp");
        _jsonWriter.writeRoast(new OutputStreamWriter(new FileOutputStream(temp), Defaults.CHARSET), roast);
        Files.move(temp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (roast.isSynced()) {
            // the synced roast replaces a copy still waiting in the outbox
            Files.deleteIfExists(new File(_outbox, name).toPath());
        }
        _log.info("Persisted roast " + file);
        return file;
    }

    @Override
    public File[] getFilesToUpload(FileFilter filter) {
        return list(_outbox, filter);
    }

    @Override
    public File[] getSentFiles(FileFilter filter) {
        return list(_sent, filter);
    }

    private static File[] list(File folder, FileFilter filter) {
        final File[] files = folder.listFiles(filter);
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files);
        return files;
    }

    @Override
    public Roast read(File file) throws IOException {
        try (Reader reader = new InputStreamReader(new FileInputStream(file), Defaults.CHARSET)) {
            return _jsonReader.readRoast(reader);
        }
    }

    @Override
    public void markSent(File file) throws IOException {
        _sent.mkdirs();
        Files.move(file.toPath(), new File(_sent, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        _log.info("Marked roast as sent " + file);
    }
}
