package org.pelviria.roastingintelligence;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.listener.MessageListener;
import org.pelviria.roastingintelligence.remote.CsarConnection;
import org.pelviria.roastingintelligence.remote.Version;
import org.pelviria.roastingintelligence.util.Messages;

/**
 * Background check of the running version against the version the server recommends. A newer
 * recommended version is reported to the listener as a warning. It runs through
 * {@link SyncService#execute(Runnable)}, which hands it the server connection.
 */
public class VersionChecker implements Runnable {
    private static final Log _log = LogFactory.getLog(VersionChecker.class);

    private final MessageListener _listener;
    private final Version _version;
    private CsarConnection _connection;

    public VersionChecker(MessageListener listener, Version version) {
        _listener = listener;
        _version = version;
    }

    void setConnection(CsarConnection connection) {
        _connection = connection;
    }

    @Override
    public void run() {
        try {
            Version recommended = _connection.getRecommendedVersion();
            _log.info("Running version " + _version + ", recommended version " + recommended);
            if (_version.compareTo(recommended) < 0) {
                _listener.publishMessage(MessageListener.MessageType.WARN, Messages.m_(
                        "Your current application version ({0}) is lower than the recommended version ({1})!\nPlease install an update from {2}!",
                        _version, recommended, _connection.getUri().resolve("/download")));
            }
        } catch (RuntimeException ex) {
            _log.warn("Version check failed: " + ex.getMessage());
        }
    }
}
