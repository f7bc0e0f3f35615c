/*
 * Runs roasting from a text console: start wires a MeasurementHub to the RoastingManager singleton
 * and the measurement source factories, then blocks reading standard input line by line until the
 * input ends and close is called. Only one RoastingModel is held at a time: startRoasting creates
 * it and adds it to the hub, stopRoasting asks the manager to end it, and finishRoasting removes
 * it from the hub, finalizes it and clears it so that a new roast can start. Manager and hub
 * callbacks come back through the listener methods, which mostly print to standard output.
 */
package org.pelviria.roastingintelligence;

import static org.pelviria.roastingintelligence.util.Messages.m_;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.pelviria.roastingintelligence.measurement.MeasurementListener;
import org.pelviria.roastingintelligence.measurement.MeasurementSource;
import org.pelviria.roastingintelligence.measurement.MeasurementSourceFactory;
import org.pelviria.roastingintelligence.model.Measure;
import org.pelviria.roastingintelligence.model.Profile;
import org.pelviria.roastingintelligence.model.RoastingAnalyzerListener;
import org.pelviria.roastingintelligence.remote.CsarConnection;

/**
 * The controller of the console mode: prints the setup warnings, messages and roasting events and
 * reads the commands "start [weight]", "stop" and "finish" from standard input. At the end of the
 * input it closes the application.
 */
public class ConsoleController implements ApplicationController, RoastingAnalyzerListener, MeasurementListener {
    private static final Log _log = LogFactory.getLog(ConsoleController.class);

    private final AppModel _appModel;
    private final CsarConnection _connection;
    private final PrintStream _out = System.out;
    private RoastingManager _roastingManager;
    private MeasurementHub _measurementHub;
    private Runnable _shutdownHook;
    /**
     * Null when no roast is held; a held model with an end date is stopped but not yet finished.
     */
    private volatile RoastingModel _roastingModel;
    /**
     * The weight typed with the last start command, null when none was typed; startRoasting then
     * falls back to the profile batch size.
     */
    private Double _startWeight;

    public ConsoleController(final AppModel appModel, final CsarConnection connection) {
        _appModel = appModel;
        _connection = connection;
    }

    @Override
    public void start(final List<String> setupWarnings) throws Throwable {
        for (String warning : setupWarnings) {
            publishMessage(MessageType.WARN, warning);
        }
        _roastingManager = RoastingIntelligenceApp.retrieveSingleton(RoastingManager.class);
        // The hub gets this controller as its listener and is registered for settings changes
        // before it starts.
        _measurementHub = new MeasurementHub(_roastingManager, _appModel,
                RoastingIntelligenceApp.retrieveService(MeasurementSourceFactory.class), this);
        _appModel.addSettingsListener(_measurementHub);
        _measurementHub.start();
        _out.println(m_("Commands: start [weight], stop, finish"));
        final BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
        String line;
        // Blocks until a line arrives or the input ends; only the end of input leaves the loop,
        // which then closes the application.
        while ((line = reader.readLine()) != null) {
            handle(line.trim());
        }
        close();
    }

    private void handle(final String line) {
        // A blank line splits to a single empty word, which the empty case ignores; words after
        // the ones a command uses are ignored.
        final String[] words = line.split("\\s+");
        switch (words[0]) {
        case "":
            break;
        case "start":
            // Cleared first so that a weight from an earlier start is not reused; a bad number
            // reports an error and starts nothing, e.g. "start 12,5" fails while "start 12.5"
            // gives 12.5.
            _startWeight = null;
            if (words.length > 1) {
                try {
                    _startWeight = Double.valueOf(words[1]);
                } catch (final NumberFormatException ex) {
                    publishMessage(MessageType.ERROR, m_("Not a weight: {0}", words[1]));
                    return;
                }
            }
            startRoasting();
            break;
        case "stop":
            stopRoasting();
            break;
        case "finish":
            finishRoasting();
            break;
        default:
            publishMessage(MessageType.ERROR, m_("Unknown command: {0}", line));
        }
    }

    @Override
    public synchronized boolean startRoasting() {
        // The checks run in order: a held model, then no active channel, then a missing weight;
        // each refuses with a message and returns false.
        if (_roastingModel != null) {
            publishMessage(MessageType.ERROR, m_("A roast is in progress!"));
            return false;
        }
        if (_appModel.getActiveChannels().isEmpty()) {
            publishMessage(MessageType.CRITICAL, m_("Configure at least one channel to start roasting!"));
            return false;
        }
        Double startWeight = _startWeight;
        final Profile profile = _appModel.getSelectedProfileId() != null
                ? _appModel.getProfiles().get(_appModel.getSelectedProfileId()) : null;
        // Without a typed weight, the selected profile's batch size is used, converted to the
        // preferred weight unit; with neither, the start is refused.
        if (startWeight == null && profile != null && profile.getBatchSize() != null) {
            startWeight = profile.getBatchSize().toUnit(_appModel.getPreferences().getWeightUnit()).getAmount();
        }
        if (startWeight == null) {
            publishMessage(MessageType.ERROR, m_("Please give the start weight: start <weight>"));
            return false;
        }
        _roastingModel = _roastingManager.startRoasting(_appModel, _measurementHub, startWeight, this);
        // Added to the hub only once the manager has created it, so that the hub feeds its values
        // into this roast.
        _measurementHub.addModel(_roastingModel);
        // When the hub has an ambient temperature, it is stored among the roast's measures under
        // "ambientTemperature".
        final Measure ambientTemperature = _measurementHub.getAmbientTemperature();
        if (ambientTemperature != null) {
            _roastingModel.getRoast().getMeasures().put("ambientTemperature", ambientTemperature);
        }
        return true;
    }

    @Override
    public synchronized void stopRoasting() {
        // An end date means the roast is already stopped, so a second stop is refused.
        if (_roastingModel == null || _roastingModel.getEndDate() != null) {
            publishMessage(MessageType.ERROR, m_("No roast is in progress!"));
            return;
        }
        _roastingManager.stopRoasting(_roastingModel);
    }

    @Override
    public synchronized void finishRoasting() {
        if (_roastingModel == null || _roastingModel.getEndDate() == null) {
            publishMessage(MessageType.ERROR, m_("Stop the roast first!"));
            return;
        }
        // Taken out of the hub before finalizing, so no more values reach the roast; clearing the
        // field afterwards lets the next start command go ahead.
        _measurementHub.removeModel(_roastingModel);
        _roastingManager.finalizeRoasting(_roastingModel, _roastingModel.getRoast().getEndWeight().getAmount(), null);
        _roastingModel = null;
    }

    @Override
    public void close() {
        _out.println(m_("Shutting down"));
        // A roast that is still held, whether running or stopped but not finished, is aborted
        // rather than saved.
        if (_roastingModel != null) {
            _roastingManager.abortRoasting(_roastingModel);
        }
        if (_measurementHub != null) {
            _measurementHub.stop();
        }
        // A failure while closing the connection is only logged, so the shutdown hook still runs.
        try {
            _connection.close();
        } catch (final Exception ex) {
            _log.warn("Error closing connection", ex);
        }
        if (_shutdownHook != null) {
            _shutdownHook.run();
        }
    }

    @Override
    public void setShutdownHook(final Runnable shutdownHook) {
        _shutdownHook = shutdownHook;
    }

    @Override
    public void publishMessage(final MessageType type, final String message) {
        _out.println(String.format("[%s] %s", type, message));
    }

    private String time(final long ms) {
        // Negative times show as 00:00 and minutes are not capped, e.g. 125000 ms gives "02:05"
        // and 3725000 ms gives "62:05".
        final long seconds = Math.max(0L, ms) / 1000;
        return String.format("%02d:%02d", seconds / 60, seconds % 60);
    }

    @Override
    public void roastingStarted(final RoastingModel roastingModel) {
        // With auto detection on and no end date yet, the real start is still to be detected, so
        // the message says so.
        _out.println(_appModel.getPreferences().isAutoDetectionEnabled() && roastingModel.getEndDate() == null
                ? m_("Roasting started, detecting the start...") : m_("Roasting started"));
    }

    @Override
    public void roastingForced(final RoastingModel roastingModel) {
        _out.println(m_("Roast start at {0}", roastingModel.getStartDate()));
    }

    @Override
    public void roastingAborted(final RoastingModel roastingModel) {
        _out.println(m_("Roasting aborted"));
    }

    @Override
    public void roastingStopped(final RoastingModel roastingModel) {
        _out.println(m_("Roasting stopped after {0}; type \"finish\" to save the roast", time(roastingModel.getDuration())));
    }

    @Override
    public void roastingFinalized(final RoastingModel roastingModel) {
        _out.println(m_("Roast saved"));
    }

    @Override
    public void startDetected(final RoastingModel model, final Date startDate) {
        // A detected start is handed to the manager as a forced start.
        _roastingManager.forceStart(model, startDate);
    }

    @Override
    public void truningPointDetected(final RoastingModel model, final Date turningPointDate) {
        model.setTurningPoint(turningPointDate);
        model.notifyObservers();
        // Printed as the time after the roast's start date, formatted by time().
        _out.println(m_("Turning point at {0}", time(turningPointDate.getTime() - model.getStartDate().getTime())));
    }

    @Override
    public void endDetected(final RoastingModel model, final Date endDate) {
        // Only prints; stopping is left to the user's stop command.
        _out.println(m_("End of roast detected! Type \"stop\" to stop roasting."));
    }

    @Override
    public void statusChanged(final MeasurementSource source) {
        // Names the source by its factory's simple class name, passed through m_.
        _out.println(source.isReady() ? m_("Source connected: {0}", m_(source.getFactory().getClass().getSimpleName()))
                : m_("Source disconnected: {0}", m_(source.getFactory().getClass().getSimpleName())));
    }
}
