package org.pelviria.roastingintelligence;

import java.io.File;
import java.io.IOException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import org.apache.commons.io.FileUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.remote.Version;

/**
 * Brings the stored settings and files of another version up to the running one before any
 * settings are read: the version that wrote the settings is kept in the settings node, and after a
 * version change the server data cache is dropped (the next sync fills it in the running
 * version's format).
 */
public class ConfigUpdater {

    private static final Log _log = LogFactory.getLog(ConfigUpdater.class);

    /** The key of the version that wrote the settings. */
    static final String VERSION = "version";

    private final Version _version;
    private final Preferences _preferences;
    private final File _dataDirectory;

    public ConfigUpdater(Version version, Preferences preferences, File dataDirectory) {
        _version = version;
        _preferences = preferences;
        _dataDirectory = dataDirectory;
    }

    public void run() throws IOException, BackingStoreException {
        final String storedVersion = _preferences.get(VERSION, null);
        if (_version.toString().equals(storedVersion)) {
            return;
        }
        _log.info(String.format("Updating settings of version %s to %s", storedVersion, _version));
        final File cacheDirectory = new File(_dataDirectory, "cache");
        if (cacheDirectory.exists()) {
            _log.info("Dropping cache " + cacheDirectory);
            FileUtils.deleteDirectory(cacheDirectory);
        }
        _preferences.put(VERSION, _version.toString());
        _preferences.flush();
    }
}
